package app.tvbus;

import android.content.Context;
import android.util.Base64;

public class LinkDecoder implements LinkResolver {
    @Override
    public String decodeLink(Context context, String link) {
        String url = "";
        try {
            String prefix = link.substring(9);
            String base64 = new String(Base64.decode(prefix, 0));
            TvBusManager.INSTANCE.init(context);
            url = TvBusManager.INSTANCE.getPlayUrl(base64);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return url;
    }
}
