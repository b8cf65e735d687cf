package com.quadatix.rasascreenreader.assistant;

import java.io.File;
import java.io.FilenameFilter;

/**
 * kind 0 delegates to SpeakerVerification.isProfileFile. Any other value delegates to
 * isProfileFileName.
 */
public final class SpeakerFilenameFilter implements FilenameFilter {
    public final int kind;

    public SpeakerFilenameFilter(int i) {
        this.kind = i;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        switch (this.kind) {
            case 0:
                return SpeakerVerification.isProfileFile(file, str);
            default:
                return SpeakerVerification.isProfileFileName(file, str);
        }
    }
}
