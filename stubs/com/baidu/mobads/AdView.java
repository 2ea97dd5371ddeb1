package com.baidu.mobads;

import android.content.Context;
import android.widget.RelativeLayout;

/** Stand-in for the Baidu ads SDK's banner: an empty view that loads and shows no ad. */
public class AdView extends RelativeLayout {
    public AdView(Context context, String adPlaceId) {
        super(context);
    }

    public void setListener(AdViewListener listener) {
    }

    public void destroy() {
    }
}
