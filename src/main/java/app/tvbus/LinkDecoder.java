/*
 * Strips a fixed-length prefix from the link, Base64-decodes the rest into a channel link and asks
 * the shared manager for its play URL; a thrown error leaves the empty string.
 */
package app.tvbus;

import android.content.Context;
import android.util.Base64;

public class LinkDecoder implements LinkResolver {
    @Override
    public String decodeLink(Context context, String link) {
        String url = "";
        try {
            String encodedLink = link.substring(9);
            String channelLink = new String(Base64.decode(encodedLink, Base64.DEFAULT));
            TvBusManager.INSTANCE.init(context);
            url = TvBusManager.INSTANCE.getPlayUrl(channelLink);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return url;
    }
}
