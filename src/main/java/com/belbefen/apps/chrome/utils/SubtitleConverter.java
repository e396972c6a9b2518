/*
 * Converts SubRip subtitles to WebVTT. convertUriToVtt turns a file URI into a File and passes it
 * to convertSrtFile. convertSrtFile reads the whole file with readStream, rewrites the text with
 * srtToVtt, and saves it through writeVttFile into the subtitles directory under the original name
 * plus ".vtt". Read failures make convertSrtFile return null.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public class SubtitleConverter {

    @android.support.annotation.Nullable
    public static String convertUriToVtt(Context context, String uri) {
        // Null when the file cannot be read, as convertSrtFile then returns null.
        File vttFile = convertSrtFile(context, new File(URI.create(uri)));
        // URI.create and new File(URI) run outside convertSrtFile's try, so a malformed URI or one
        // whose scheme is not "file" throws to the caller.
        return vttFile != null ? vttFile.getPath() : null;
    }

    public static File convertSrtFile(Context context, File file) {
        File vttFile = null;
        try {
            // create an input stream from the SRT file
            FileInputStream inputStream = new FileInputStream(file);
            String vttContent = srtToVtt(readStream(inputStream));
            inputStream.close();
            vttFile = writeVttFile(context, vttContent, file.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vttFile;
    }

    /**
     * The output name keeps the old extension, so "movie.srt" becomes "movie.srt.vtt". The File is
     * returned even when the write failed.
     */
    private static File writeVttFile(Context context, String vtt, String filename) {
        File dir = MediaUtils.subtitlesDir();
        File file = new File(dir, filename+".vtt");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(vtt.getBytes());
            stream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return file;
    }

    /**
     * readLine strips both CRLF and LF, and each line is re-joined with "\n". The result therefore
     * never contains "\r\n".
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ( (line = in.readLine()) != null) {
            builder.append(line).append("\n");
        }
        in.close();
        return builder.toString();
    }

    public static String srtToVtt(String srtStr) {
        // The CRLF blank-line split is tried first. If it yields one piece or none, the text is
        // split on "\n\n" instead; this always happens for text from readStream.
        String[] captions = srtStr.split("\r\n\r\n");

        if (captions.length <= 1) {
            captions = srtStr.split("\n\n");
        }

        StringBuilder vttStringBuilder = new StringBuilder();
        vttStringBuilder.append("WEBVTT\n\n");

        for (String caption : captions) {
            // The limit of 3 keeps multi-line caption text together in lines[2]. Blocks with fewer
            // than three lines, or with a blank index line, are dropped. The index line itself is
            // discarded.
            String[] lines = caption.split("\n", 3);
            if (lines.length >= 3 && !TextUtils.isEmpty(lines[0].trim())) {
                String captionText = lines[2].trim().replace("\r", "");
                // Every comma in the timing line becomes a dot, so "00:00:01,000 --> 00:00:02,500"
                // becomes "00:00:01.000 --> 00:00:02.500".
                String captionDigits = lines[1].trim().replace(",", ".");

                vttStringBuilder.append(captionDigits).append("\n")
                        .append(captionText).append("\n").append("\n");
            }
        }

        return vttStringBuilder.toString();
    }

}
