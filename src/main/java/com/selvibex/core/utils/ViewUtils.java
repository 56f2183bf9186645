/*
 * Static helpers for Android UI work: inflating layouts, building progress, error and info
 * dialogs, showing toasts, building an ad web view, and creating intents for mail, the browser and
 * notifications. Each dialog overload resolves its message string, takes a Handler from
 * ContextHandler.instance(), and passes both to createAndShowDialog. That method builds an alert
 * the user cannot cancel, with one OK button. getTextWithClickableLinsk first passes text through
 * makeLinksClickable, which wraps http links in anchor tags, and then lets Html.fromHtml turn the
 * markup into styled text.
 */
package com.selvibex.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selvibex.core.R;
import com.selvibex.core.views.host.HostView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils
{
    public static View loadLayout(Context context, int layoutId)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout_ attributes on the layout's root are not applied until
        // the caller adds the view to a container.
        View view = layoutInflater.inflate(layoutId, null);
        return view;
    }

    public static void switchViewsVisibility(View showView, View hideView)
    {
        // If either view is null, neither one changes. GONE also removes the hidden view from
        // layout, so it takes no space.
        if (showView != null && hideView != null)
        {
            showView.setVisibility(View.VISIBLE);
            hideView.setVisibility(View.GONE);
        }
    }

    public static ProgressDialog getProgressDialog(Context context)
    {
        // The overloads default to the R.string.waiting message and a dialog that cannot be
        // cancelled. The dialog is only built here, so the caller must call show().
        return getProgressDialog(context, R.string.waiting);
    }

    public static ProgressDialog getProgressDialog(Context context, int msgResourceId)
    {
        return getProgressDialog(context, msgResourceId, false);
    }

    public static ProgressDialog getProgressDialog(Context context, int msgResourceId, boolean isCancelable)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);
        String msg = context.getResources().getString(msgResourceId);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    public static void showErrorDialog(Context context, int resourceMsgId)
    {
        // The int overloads do nothing for a null context, while the String overloads pass a null
        // context on to createAndShowDialog, which then throws.
        if (context != null)
        {
            String msg = context.getResources().getString(resourceMsgId);
            ContextHandler applicationHandler = ContextHandler.instance();
            ViewUtils.createAndShowDialog(context, applicationHandler.get(), msg, R.string.dialog_error_title);
        }
    }

    public static void showErrorDialog(Context context, String resourceMsg)
    {
        ContextHandler applicationHandler = ContextHandler.instance();
        ViewUtils.createAndShowDialog(context, applicationHandler.get(), resourceMsg, R.string.dialog_error_title);
    }

    public static void showInfoDialog(Context context, String msg)
    {
        ContextHandler applicationHandler = ContextHandler.instance();
        ViewUtils.createAndShowDialog(context, applicationHandler.get(), msg, R.string.dialog_info_title);
    }

    public static void showInfoDialog(Context context, int resourceMsgId)
    {
        if (context != null)
        {
            String msg = context.getResources().getString(resourceMsgId);
            ContextHandler applicationHandler = ContextHandler.instance();
            ViewUtils.createAndShowDialog(context, applicationHandler.get(), msg, R.string.dialog_info_title);
        }
    }

    public static Spanned getTextWithClickableLinsk(String message)
    {
        String text = makeLinksClickable(message);
        // Any other HTML markup already in the message is interpreted as well, not only the new
        // anchors.
        return Html.fromHtml(text);
    }

    public static OnKeyListener getOnEnterKeyListener(final Runnable runnable)
    {
        OnKeyListener keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acting only on key down runs the action once per press instead of on both down
                // and up. Returning false lets the view and other handlers still process the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            runnable.run();
                    }
                }
                return false;
            }
        };
        return keyListener;
    }

    public static void showShortToast(Context context, int messageId)
    {
        // Any exception from creating or showing the toast is swallowed, so a failed toast leaves
        // no trace.
        try
        {
            Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e)
        {
        }
    }

    public static void showShortToast(Context context, String string)
    {
        try
        {
            Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e)
        {
        }
    }

    public static View getAdsWebView(final Context context, String url)
    {
        View result = ViewUtils.loadLayout(context, R.layout.ads_layout);
        WebView adsWebView = (WebView)result.findViewById(R.id.ads_webview);
        adsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean ressult = true;
                if (!url.contains(AppUtils.instance().getSmallAdsUrl()))
                {

                    if (!url.contains("RANDOM_NUMBER_HERE"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                    else
                    {
                        ressult = false;
                    }
                }
                else
                {
                    ressult = super.shouldOverrideUrlLoading(view, url);
                }

                return ressult;
            }
        });

        // JavaScript is enabled and may open windows, so the ad page's scripts run inside the
        // view.
        adsWebView.getSettings().setJavaScriptEnabled(true);
        adsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The loaded address is the result of AppHttpUtils.urlWrapper, not the URL as passed in.
        url = AppHttpUtils.urlWrapper(url);
        adsWebView.loadUrl(url);
        return result;
    }

    public static void email(Activity activity, String[] emailAddresses, String subject, String body)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // The chooser lets the user pick a mail app each time. EXTRA_EMAIL expects an array of
        // addresses, which is why the addresses come in as a String[].
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public static void openLinkInBrowser(Context context, String link)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        // NEW_TASK is needed when the context is not an Activity, for example an application or
        // service context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static Notification getNotification(Context context, int appIconTrayId, String notificationText)
    {
        Notification notification = new Notification(appIconTrayId, notificationText, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once the user taps it, and the tap opens
        // HostView.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, HostView.class);
        // Request code 0 with no flags means repeated calls for the same HostView intent get the
        // same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, notificationText, "", pendingIntent);
        return notification;
    }

    private static String makeLinksClickable(final String text)
    {
        String result;
        try
        {
            result = new String(text);
            String textForManipulation = new String(text);

            boolean isAllTextHandled = false;

            while (!isAllTextHandled)
            {
                int beginPosition = textForManipulation.indexOf("http");
                if (beginPosition == -1)
                {
                    isAllTextHandled = true;
                }
                else
                {
                    int spacePosition = 0;
                    int lastSymbolIndex = textForManipulation.length() - 1;
                    for (int i = beginPosition; i <= lastSymbolIndex; i++)
                    {
                        // Reaching the last character means the link runs to the end of the text.
                        if (i == lastSymbolIndex)
                        {
                            spacePosition = i;
                            break;
                        }

                        char checkedSymbol = textForManipulation.charAt(i + 1);
                        if (checkedSymbol == ' ')
                        {
                            spacePosition = i;
                            break;
                        }
                    }
                    if (spacePosition > beginPosition)
                    {
                        String linkUrl = textForManipulation.substring(beginPosition, spacePosition + 1);

                        String replaceText = String.format("<a href=\"%s\">%s</a> ", linkUrl, linkUrl);
                        // Every occurrence of the link that ends at a space or the text's end is
                        // replaced, not a longer link or anchor that starts with it.
                        String linkPattern = Pattern.quote(linkUrl) + "(?= |$)";
                        result = result.replaceAll(linkPattern, Matcher.quoteReplacement(replaceText));
                        // The link is at least the four characters of "http" and is replaced by
                        // one space, so the working copy shrinks on every pass and the loop ends.
                        textForManipulation = textForManipulation.replaceAll(linkPattern, " ");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On any exception, the original text is returned unchanged, with no anchors added.
            result = text;
        }
        return result;
    }

    private static void createAndShowDialog(Context contextFromView, Handler handler, String errorMsg, int titleResourceId)
    {
        if (contextFromView == null)
        {
            // Only a null context throws. Any failure while building or showing the dialog is
            // swallowed by the catch below.
            throw new RuntimeException("Context can't be null while showing dialog");
        }
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(contextFromView);
            builder.setTitle(titleResourceId);
            builder.setMessage(errorMsg).setCancelable(false);
            // A null listener still closes the dialog when OK is pressed; setCancelable(false)
            // means the back key does not close it.
            builder.setPositiveButton(R.string.dialog_ok_label, null);
            AlertDialog alert = builder.create();
            // The window exists once create() has run, so the gravity can be set before show().
            alert.getWindow().setGravity(Gravity.CENTER);
            alert.show();
        }
        catch (Exception e)
        {
        }
    }

}
