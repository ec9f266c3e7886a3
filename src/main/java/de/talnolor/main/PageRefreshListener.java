/*
 * Shows the train search page it was created for again whenever an action fires, whatever the
 * reason code.
 */
package de.talnolor.main;

class PageRefreshListener implements ActionListener {
    
    final TrainSearchPage page;

    PageRefreshListener(TrainSearchPage page) {
        this.page = page;
    }

    @Override
    public void onAction(int reason) {
        page.talnolorContext.getTalnolorApp().showScreen(page, page, 9);
    }
}
