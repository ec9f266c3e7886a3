/*
 * Names the follow-up work that run picks for a train info page.
 */
package de.talnolor.main;

enum TrainInfoMode {
   UNDEF,
   LINE,
   MAP,
   SOT,
   MAPFORCE;
}
