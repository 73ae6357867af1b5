package unnamed;

import javax.microedition.lcdui.AlertType;

public final class AlertHandler extends AlertType
{
  /**
   * -1 means no active selection.
   */
  private int selectedIndex;
  public boolean flashEnabled = false;

  public boolean enabled = false;
  
  public AlertHandler() {
	  new ObjectVector();
	  selectedIndex = -1;
  }
  
  public final void reset() {
	  clearSelection();
  }
  
  public final void clearSelection() {
	  SoundManager.stopAll();
	  this.selectedIndex = -1;
  }
  
  /**
   * Replays the last pulseOn, which does nothing once disabled.
   */
  public final void reapplySelection() {
	  if (selectedIndex >= 0) {
		  pulseOn(selectedIndex);
	  }
  }
  
  public final void pulseOff(int index) {
    if ((flashEnabled) && (index >= 0)) {
			SoundManager.playMusic(index, false);
    }
  }
  
  public final void pulseOn(int index) {
    if ((enabled) && (index >= 0)) {
		SoundManager.playSfx(index, true);
		selectedIndex = index;
    }
  }

  
  public final void setEnabled(boolean enable) {
    // Disabling stops all playback and clears the selection before the flag changes.
    if (!enable) {
			clearSelection();
    }
    this.enabled = enable;
  }
}
