/*
 * Downloads a weekly TV schedule as XML in the background and replaces the channel and schedule
 * rows in the TvTables provider with it. The caller's TripleRunnable gets onInit on the UI thread
 * before loading. It then gets onFinal if the batch was applied, or onError if loading failed or
 * the task was cancelled. handleCommand builds every provider operation in memory and applies them
 * only at the end, so a failure or cancel before that point writes nothing.
 */
package org.android.tvprogpro;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "AsyncTask";
    private final TripleRunnable runnable;
    private final Context context;

    public SyncTask(final Context inputContext, final TripleRunnable runnable) {
        this.context= inputContext;
        this.runnable = runnable;
    }

    public interface TripleRunnable {
        public void onInit();
        public void onError();
        public void onFinal();
    }

    
    private Document buildXML(final String url) throws Exception {
        DocumentBuilderFactory dbFactory =  DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // Parses the whole response into a DOM tree; network and parse errors propagate to
        // handleCommand.
        return dBuilder.parse(new URL(url).openStream());
    }

    private synchronized boolean handleCommand() {
        final String urlT = "http://tvprogramma.km.ru/root/informer/xml/all/week/wday";

        ContentResolver provider = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();

        try {
            final Document document = buildXML(urlT);

                if (document instanceof Document) {

                    // Replace all channels (and their schedules) with the freshly loaded ones
                    ops.add(
                            ContentProviderOperation.newDelete(TvTables.ChannelTable.CHANNELS_CONTENT_URI).build()
                    );
                    Node progNode;
                    Node transNode;
                    NamedNodeMap attr;
                    NodeList locProgList  = document.getElementsByTagName("channel");
                    final int massLen = locProgList.getLength();
                    NodeList locTransList;
                    for(int i = 0;i < massLen; i++) {
                        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // this false is never read and the caller gets onError.
                        if(isCancelled()) return false;
                        progNode = locProgList.item(i);
                        attr = progNode.getAttributes();
                        // A channel element missing its name or image attribute throws here, and
                        // the outer handler fails the whole load.
                        ops.add(ContentProviderOperation.newInsert(TvTables.ChannelTable.CHANNELS_CONTENT_URI)
                                .withValue(TvTables.ChannelTable.NAME, attr.getNamedItem("name").getNodeValue())
                                .withValue(TvTables.ChannelTable.IMAGE, attr.getNamedItem("image").getNodeValue())
                                .build()
                        );
                        // Index of the channel insert, used as back reference for its schedule rows
                        final int prevResult = ops.size() - 1;
                        // Worked example: the delete is operation 0 and the first channel insert
                        // is 1, so that channel's schedules refer back to index 1. With three
                        // schedule rows, the next channel insert lands at 5.
                        locTransList = progNode.getChildNodes();
                        for(int j = 0; j < locTransList.getLength(); j++) {
                            if(isCancelled()) return false;
                            transNode = locTransList.item(j);
                            // Whitespace text and other non-element children between entries are
                            // skipped.
                            if(transNode.getNodeType() != Node.ELEMENT_NODE) continue;
                            attr = transNode.getAttributes();
                            // The stored time is the timestamp attribute plus 3600, so "1000"
                            // becomes 4600. A non-numeric value throws outside the inner try and
                            // fails the whole load.
                            final long locTime = Long.parseLong(attr.getNamedItem("timestamp").getNodeValue()) + 3600L;
                            // Any failure building this one row is printed and the row is skipped,
                            // and the rest of the channel continues. An entry with no text child
                            // is one such case.
                            try {
                                ops.add(ContentProviderOperation.newInsert(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI)
                                        .withValueBackReference(TvTables.ScheduleTable.CHANNEL_ID, prevResult)
                                        .withValue(TvTables.ScheduleTable.NAME, ((CharacterData) transNode.getFirstChild()).getData())
                                        .withValue(TvTables.ScheduleTable.TIME, locTime)
                                        .build()
                                );
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                    // All operations go to the provider in one call, and back references resolve
                    // against the results of earlier operations in this same list.
                    provider.applyBatch(TvTables.AUTHORITY, ops);
                    return true;
                }


        } catch (IOException e) {
            Log.e(TAG, "IOException", e);

        } catch (SAXException e) {
            Log.e(TAG, "SAXException", e);
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        } catch(RemoteException e) {
            Log.e(TAG, "ParseException", e);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        // A null callback is allowed; each hook checks for it.
        if(runnable != null) runnable.onInit();
    }


    @Override
    protected void onCancelled(final Boolean res) {
        if(runnable != null) runnable.onError();
    }


    @Override
    protected void onPostExecute(final Boolean result) {
        if(runnable == null) return;
        // handleCommand returns only true or false, so unboxing never sees null.
        if(result) runnable.onFinal();
        else runnable.onError();
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        return handleCommand();
    }
}
