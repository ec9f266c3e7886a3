/*
 * Runnable that calls refreshState on the ConnectionRequestScreen it was given.
 */
package de.talnolor.main;

class RefreshRunnable implements Runnable{
  final ConnectionRequestScreen screen;

  RefreshRunnable(ConnectionRequestScreen screen) {
    this.screen=screen;
  }
  
  @Override
  public void run(){
    screen.refreshState();
  }
}
