package com.talderex.group.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.talderex.group.view.NoLineClickableSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Like android.text.util.Linkify for web addresses, but a click hands the address to a
 * ClickSpan instead of starting an activity, and the links are drawn without underline.
 */
public final class MyLinkfy {

    /**
     * Receives the address of a clicked link, always starting with http:// or https://.
     */
    public interface ClickSpan {
        void onClickSpan(String url);
    }

    private MyLinkfy() {}

    /**
     * Marks every web address in text as a clickable link. Returns whether any was found.
     */
    public static boolean addLinks(Spannable text, final ClickSpan clickSpan) {
        List<LinkSpec> links = new ArrayList<LinkSpec>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            LinkSpec spec = new LinkSpec();
            String url = matcher.group();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            spec.url = url;
            spec.start = matcher.start();
            spec.end = matcher.end();
            links.add(spec);
        }
        for (LinkSpec spec : links) {
            final String url = spec.url;
            text.setSpan(new NoLineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    clickSpan.onClickSpan(url);
                }
            }, spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return !links.isEmpty();
    }

    /**
     * Gives the view a LinkMovementMethod, unless it already has one, so its links take clicks.
     */
    public static void addLinkMovementMethod(TextView textView) {
        MovementMethod method = textView.getMovementMethod();
        if (!(method instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
