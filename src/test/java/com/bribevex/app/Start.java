/*
 * Runs the app for a person to watch rather than to assert anything. The link property becomes a
 * VIEW intent for the launch, and each non-blank line of the messages file is sent to the page as
 * a bridge message. After the launch and after each message, report prints what changed. The three
 * counters remember how many URLs, toasts and dialogs were already printed, so each report shows
 * only new ones.
 */
package com.bribevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: launches IndexActivity (with -Dlink=URL as its launch link), hands it the bridge
 * messages of -Dmessages=FILE one a line, and prints each URL loaded, toast, dialog and activity started.
 * Run by the README's start command only.
 */
public class Start extends Bridge {

    private int urlsShown;
    private int toastsShown;
    private int dialogsShown;

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        // An empty or missing link property launches with no intent.
        launch(link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        report();
        // With no messages property, the list is empty and only the launch is reported.
        String messages = System.getProperty("messages", "");
        List<String> lines = messages.isEmpty() ? Collections.<String>emptyList()
                : Files.readAllLines(Paths.get(messages), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                System.out.println("page> " + line);
                page(line);
                Thread.sleep(300); // the app's own threads (uploads, payment)
                idle();
                report();
            }
        }
    }

    private void report() {
        // urlsShown moves past each printed URL, so the next report starts where this one stopped.
        for (; urlsShown < urls().size(); urlsShown++) {
            System.out.println("load: " + urls().get(urlsShown));
        }
        // Only the count is compared, so if several toasts appeared since the last report, only
        // the latest text is printed.
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            System.out.println("dialog: " + shadowOf(dialogs.get(dialogsShown)).getTitle());
        }
        List<Intent> started = new ArrayList<>(); // the newest comes first
        // getNextStartedActivity removes each intent it returns. Inserting at index 0 reverses
        // that order, so the intents print oldest first.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            System.out.println("start: " + intent);
        }
    }
}
