/*
 * Contract that maps a link string to another string, given an Android context.
 */
package app.tvbus;

import android.content.Context;

public interface LinkResolver {
    String decodeLink(Context context, String link);
}
