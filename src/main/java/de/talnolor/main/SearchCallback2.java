/*
 * Dialog listener that ignores the action id and shows its owning TrainSearchPanel again, passing
 * that panel twice and 9.
 */
package de.talnolor.main;

class SearchCallback2
  implements ActionListener
{
  final TrainSearchPanel owner;

  SearchCallback2(TrainSearchPanel trainsearchpanel)
  {
    this.owner = trainsearchpanel;
  }

  @Override
  public void onAction(int id)
  {
    this.owner.talnolorContext.getTalnolorApp().showScreen(this.owner, this.owner, 9);
  }
}
