package com.mivorio.dev842139.app961336;

/**
 * Fills the details with the item's title and description only, leaving every other field blank.
 * The fetch is marked over before the fields are set, unlike in AudioTrackInfoCallback.
 */
final class AudioTrackInfoRefresh implements Runnable {
 final Audio521718 activity;
 final AudioItem item;

 AudioTrackInfoRefresh(Audio521718 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
 }

 @Override
 public final void run() {
  this.activity.removeDialog(3);
  this.activity.clearTrackInfo();
  this.activity.prepareTrackInfo();
  this.activity.trackTitle = this.item.title;
  this.activity.trackArtist = "";
  this.activity.trackAlbum = "";
  this.activity.trackYear = "";
  this.activity.trackGenre = "";
  this.activity.trackDescription = this.item.description;
  this.activity.updateTrackDetailsView();
  this.activity.infoLoaded = true;
  this.activity.showDialog(2);
 }
}
