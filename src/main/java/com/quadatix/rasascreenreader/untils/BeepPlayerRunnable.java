/*
 * Wraps a QualityBeepPlayer call so it can be posted or scheduled: mode 0 plays a double beep, and
 * any other mode plays a triple beep, each through a static call given the stored player.
 */
package com.quadatix.rasascreenreader.untils;

public final class BeepPlayerRunnable implements Runnable {
    public final QualityBeepPlayer player;
    public final int mode;

    public BeepPlayerRunnable(QualityBeepPlayer qualityBeepPlayer, int mode) {
        this.mode = mode;
        this.player = qualityBeepPlayer;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        QualityBeepPlayer qualityBeepPlayer = this.player;
        switch (mode) {
            case 0:
                QualityBeepPlayer.playDoubleBeep(qualityBeepPlayer);
                break;
            default:
                QualityBeepPlayer.playTripleBeep(qualityBeepPlayer);
                break;
        }
    }
}
