package com.dratemex.socialgirls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImageLink {

    public String coverUrl;
    public String imageUrl;

    /**
     * Each line is split at its first space, so the image URL may itself contain spaces. Blank
     * lines are skipped; any other line without a space makes substring throw
     * StringIndexOutOfBoundsException. An empty stream yields an empty list.
     */
    public static List<ImageLink> loadFromStream(InputStream stream) throws IOException {
        ArrayList<ImageLink> result = new ArrayList<ImageLink>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        // each line is "<coverUrl> <imageUrl>"
        String s;
        while ((s = reader.readLine()) != null) {
            if (s.length() == 0)
                continue;
            int space = s.indexOf(' ');

            ImageLink link = new ImageLink();
            link.coverUrl = s.substring(0, space);
            link.imageUrl = s.substring(space + 1);

            result.add(link);
        }

        return result;
    }
}
