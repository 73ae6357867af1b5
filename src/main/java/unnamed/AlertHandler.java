package unnamed;

public final class AlertHandler
{
  /**
   * -1 means no loop to resume.
   */
  private int loopTrack;
  public boolean trackEnabled = false;

  public boolean soundEnabled = false;
  
  public AlertHandler() {
	  loopTrack = -1;
  }
  
  public final void reset() {
	  stop();
  }
  
  public final void stop() {
	  SoundManager.stopAll();
	  this.loopTrack = -1;
  }
  
  /**
   * Replays the last playLoop, which does nothing once disabled.
   */
  public final void resume() {
	  if (loopTrack >= 0) {
		  playLoop(loopTrack);
	  }
  }
  
  public final void playOnce(int track) {
    if ((trackEnabled) && (track >= 0)) {
			SoundManager.playMusic(track, false);
    }
  }
  
  public final void playLoop(int track) {
    if ((soundEnabled) && (track >= 0)) {
		SoundManager.playSfx(track, true);
		loopTrack = track;
    }
  }

  
  public final void setSoundEnabled(boolean enable) {
    // Disabling stops all playback and forgets the loop track before the flag changes.
    if (!enable) {
			stop();
    }
    this.soundEnabled = enable;
  }
}
