package com.valvarix.sykrdalyinsurance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag: the last 128 bytes of the file, starting with "TAG".
 */
public class TrackInfo {
    private static final int TAG_SIZE = 128;

    public final String artist;
    public final String album;
    public final String comment;

    TrackInfo(String artist, String album, String comment) {
        this.artist = artist;
        this.album = album;
        this.comment = comment;
    }

    /**
     * Returns null when the file has no tag.
     */
    public static TrackInfo read(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            if (in.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            in.seek(in.length() - TAG_SIZE);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            // Title 3-32, artist 33-62, album 63-92, year 93-96, comment 97-126, genre 127.
            return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 97, 30));
        } finally {
            in.close();
        }
    }

    /** A field padded with zeros or spaces; ID3v1.1 keeps a track number after a zero. */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
