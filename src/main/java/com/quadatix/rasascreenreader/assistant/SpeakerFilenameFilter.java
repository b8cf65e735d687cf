package com.quadatix.rasascreenreader.assistant;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts speaker profile files (names ending in ".profile"), whatever the kind.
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
                return str.endsWith(".profile");
            default:
                return str.endsWith(".profile");
        }
    }
}
