// Stand-in for RSSReader of the android-rss library (org.mcsoxford.rss), which no registry
// serves. Fetches an RSS 2.0 feed over HTTP(S) and parses its items.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSReader {

    private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";

    public RSSFeed load(String uri) throws RSSReaderException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // The real reader also throws on a status other than 200, but it keeps the
                    // status code in the exception; here the status appears only in the message
                    // text.
                    throw new RSSReaderException("HTTP status " + status + " for " + uri, null);
                }
                InputStream in = connection.getInputStream();
                try {
                    return parse(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RSSReaderException("Cannot fetch " + uri, e);
        } catch (XmlPullParserException e) {
            // A malformed feed becomes a checked RSSReaderException here, whereas the real reader
            // throws the unchecked RSSFault.
            throw new RSSReaderException("Cannot parse " + uri, e);
        } catch (ParseException e) {
            throw new RSSReaderException("Bad date in " + uri, e);
        }
    }

    private RSSFeed parse(InputStream in)
            throws IOException, XmlPullParserException, ParseException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        // Only item title, description, content, link and date are collected; channel data,
        // categories and thumbnails, which the real library keeps, are skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("item".equals(name)) {
                    item = new RSSItem();
                } else if (item != null && CONTENT_NAMESPACE.equals(namespace)) {
                    if ("encoded".equals(name)) {
                        item.content = parser.nextText().trim();
                    }
                } else if (item != null && namespace.length() == 0) {
                    if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("link".equals(name)) {
                        item.link = Uri.parse(parser.nextText().trim());
                    } else if ("pubDate".equals(name)) {
                        item.pubDate = parseDate(parser.nextText().trim());
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                feed.addItem(item);
                item = null;
            }
        }
        return feed;
    }

    // RFC 822 dates, e.g. "Tue, 10 Jun 2003 04:00:00 GMT"; the day name is optional.
    private static Date parseDate(String text) throws ParseException {
        String pattern = text.indexOf(',') >= 0 ? "EEE, dd MMM yyyy HH:mm:ss Z" : "dd MMM yyyy HH:mm:ss Z";
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }
}
