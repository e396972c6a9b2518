/*
 * Lets the user search the OpenSubtitles XML-RPC service for subtitles and turns a chosen hit into
 * a local subtitle file. The constructor sets the shared language and the client, then opens a
 * search dialog at once. Each press of the search button runs searchByQuery on a background
 * thread; it logs in if needed, sends SearchSubtitles and maps the reply through parseResults into
 * the dialog's list. Picking a row closes the dialog and passes that row's zip link to
 * downloadSubtitle, which saves the zip to app storage, copies its .srt entries into the subtitles
 * folder and hands the converted last one to the listener.
 */
package com.belbefen.apps.chrome.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.adapter.SearchResultAdapter;
import com.belbefen.apps.chrome.model.MediaMetadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import xml.rpc.client.XmlRpcClient;

/**
 * Downloads subtitle for given name from opensubtitles.org
 */

public class SubtitleDownloader {

    private static String userName = "";
    private static String password = "";
    private static String language;
    private static String userAgent="moviejukebox 1.0.15";

    private XmlRpcClient rpcClient=null;
    /**
     * Token from the last successful LogIn; null means not logged in. ensureLoggedIn both fills it
     * and clears it.
     */
    private String sessionToken=null;
    private Context context;
    private SharedPreferences prefs;
    /**
     * May be null, in which case extractSubtitle writes the .srt files but skips conversion and
     * the callback.
     */
    private SubtitleListener listener;

    public SubtitleDownloader(Context context,String subtitleLanguage,String filename,SubtitleListener subtitleListener) {
        this.context=context;
        this.listener=subtitleListener;
        // language is static, so each new instance changes it for every instance; it is sent with
        // the next LogIn, and each search asks for subtitles in it (as a three-letter code).
        language= subtitleLanguage;
        try {
            // The URL is fixed, so the catch only meets the checked exception that URL's
            // constructor declares.
            rpcClient = new XmlRpcClient(new URL("http://api.opensubtitles.org/xml-rpc"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The dialog is built and shown from the constructor, so the downloader has to be created
        // on the UI thread with a context that can host a dialog.
        showSearchDialog(filename);
    }

    private void showSearchDialog(final String query) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("OpenSubtitle");
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogView = factory.inflate(R.layout.dialog_ossearch, null);
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing here. We override the onclick
            }
        });
        builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final EditText searchInput=(EditText) dialogView.findViewById(R.id.search);
        searchInput.setText(query);
        // Places the cursor after the prefilled name so the user can edit its end straight away.
        searchInput.setSelection(searchInput.getText().length());
        final SuperRecyclerView recyclerView =(SuperRecyclerView) dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // This one list is read by the adapter, filled by publishResults and indexed by the row
        // click handler, so all three see the same hits.
        final ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> results = new ArrayList<com.belbefen.apps.chrome.model.MediaMetadata>();
        builder.setView(dialogView);

        final AlertDialog dialog= builder.create();
        // The adapter reads the same results list that publishResults fills, so notifyDataSetChanged() is what
        // makes new hits appear.
        final SearchResultAdapter adapter = new SearchResultAdapter(context, results, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // parseResults stores the subtitle's ZipDownloadLink in duration, so this passes
                // the download URL, not a length.
                MediaMetadata item = results.get(position);
                dialog.dismiss();
                downloadSubtitle(item.duration);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
        recyclerView.setAdapter(adapter);
        dialog.show();
        // getButton only returns the button after show(). Replacing its click listener here keeps
        // the dialog open after a search, where the builder's listener would have dismissed it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.setVisibility(View.VISIBLE);
                // Clearing and notifying before the request removes hits from an earlier search at
                // once, so they do not linger while the new search runs.
                results.clear();
                adapter.notifyDataSetChanged();
                // The text is read here on the UI thread, because the background method must not
                // touch the view.
                final String searchText=searchInput.getText().toString();
                new AsyncTask<Void, Void, ArrayList<com.belbefen.apps.chrome.model.MediaMetadata>>() {
                    @Override
                    protected ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> doInBackground(Void[] params) {
                        // Runs off the main thread, so the network calls inside searchByQuery do
                        // not block the UI.
                        return search(params);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> res) {
                        publishResults(res);
                    }

                    protected ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> search(Void[] params)
                    {
                        return searchByQuery(searchText);
                    }

                    protected void publishResults(ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> res)
                    {
                        super.onPostExecute(res);
                        // null comes back from searchByQuery when a call threw; an empty list
                        // comes back when the reply had no data. Both show the no-subtitle state
                        // instead of rows.
                        if (res != null && res.size() > 0) {
                            results.addAll(res);
                        } else {
                            recyclerView.setEmptyStateStyled(context.getString(R.string.no_subtitle), true, -1);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }.execute();
            }
        });
    }

    /** Ensure we are logged in the server.
     * @return boolean true if we are logged in, false if we could not log in
     */
    private boolean ensureLoggedIn(){
        // With a token, NoOperation checks that the server still accepts it. Without one, LogIn
        // asks for a new token.
        if (sessionToken!=null) {
            // check if the session is still OK
            try {
                Map response=(Map) rpcClient.call("NoOperation",new Object[]{sessionToken});
                String status=(String) response.get("status");
                if (!status.equals("200 OK")) {
                    sessionToken=null;
                    // The token was just cleared, so the recursive call takes the LogIn branch,
                    // and this returns that login's outcome.
                    return ensureLoggedIn();

                }
            } catch (Exception e) {
                // An error during the check leaves the token as it was, and the method still
                // returns true.
                e.printStackTrace();
            }
        } else {
            // not logged in
            try {
                // LogIn takes user name, password, language and user agent in this order. On 200
                // OK the reply's token becomes the session for all later calls.
                Map response=(HashMap) rpcClient.call("LogIn",new Object[]{userName,password,language,userAgent});
                String status=(String) response.get("status");
                if (status.equals("200 OK")) {
                    sessionToken=(String) response.get("token");
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * should be called when finished with downloading subtitle
     */
    private void logOut(){
        try {
            // sessionToken is not cleared here. A later ensureLoggedIn first tests the old token
            // with NoOperation and logs in again when the server rejects it.
            rpcClient.call("LogOut",new Object[]{sessionToken});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**  Parse results of search
     * @param res Map results from search response
     */
    private ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> parseResults(Map res){

        Object datao=res.get("data");
        ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> results = new ArrayList<com.belbefen.apps.chrome.model.MediaMetadata>();
        // Anything other than an array under data, such as a missing key, leaves the list empty. A
        // hit missing one of the keys below throws a NullPointerException, which each caller's
        // catch handles.
        if (datao instanceof Object[]) {
            Object[] data=(Object[]) datao;
            for (Object datai : data) {
                Map subInfo = ((Map) datai);
                MediaMetadata item =new MediaMetadata();
                // The reply's fields go into the MediaMetadata slots the adapter shows: title gets
                // the release name, mime the download count, path the rating, image the language
                // name, duration the zip link and album the subtitle id.
                item.title=subInfo.get("MovieReleaseName").toString();
                item.mime=subInfo.get("SubDownloadsCnt").toString();
                item.path=subInfo.get("SubRating").toString();
                item.image=subInfo.get("LanguageName").toString();
                item.duration=subInfo.get("ZipDownloadLink").toString();
                item.album=subInfo.get("IDSubtitle").toString();
                results.add(item);
                System.out.println(subInfo.get("MovieReleaseName") +" "+ subInfo.get("SubDownloadsCnt") +" "+subInfo.get("ZipDownloadLink"));
            }
        }
        return results;
    }

    /**
     * @param imdbId imdb id of media
     */
    public void searchByImdbId(long imdbId){
        if (!ensureLoggedIn()) {
            System.out.println("Could not log in!");
        } else {
            try {
                Map parameters=new HashMap();
                Map p1=new HashMap();
                p1.put("imdbid",Long.toString(imdbId));
                // getISO3Language turns a two-letter code such as "en" into "eng", which is the
                // form sent as sublanguageid.
                p1.put("sublanguageid", new Locale(language).getISO3Language());
                parameters.put("1", p1);
                Map res=(Map) rpcClient.call("SearchSubtitles", new Object[]{sessionToken,parameters});
                parseResults(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logs out whether the search succeeded or threw.
            logOut();
        }

    }

    /**
     * @param myHash movie hash
     * @param size file size of movie
     */
    public void searchByHash(String myHash,long size){
        if (!ensureLoggedIn()) {
            System.out.println("Could not log in!");
        }

        try {
            Map parameters=new HashMap();
            Map p1=new HashMap();
            p1.put("moviehash",myHash);
            // The byte size goes as a string, like the imdb id in searchByImdbId.
            p1.put("moviebytesize",Long.toString(size));
            p1.put("sublanguageid", new Locale(language).getISO3Language());
            parameters.put("1", p1);

            Map res=(Map) rpcClient.call("SearchSubtitles", new Object[]{sessionToken,parameters});
            parseResults(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logOut();
    }

    /**
     * @param query text based on which subtitle is to be searched
     */
    public ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> searchByQuery(String query){
        if (!ensureLoggedIn()) {
            System.out.println("Could not log in!");
        }

        // Stays null if building the request, the call or parsing throws.
        ArrayList<com.belbefen.apps.chrome.model.MediaMetadata> res1=null;

        try {
            Map parameters=new HashMap();
            Map p1=new HashMap();
            p1.put("query", query);
            p1.put("sublanguageid", new Locale(language).getISO3Language());
            parameters.put("1", p1);

            // Unlike the other two searches, this one does not log out, so repeated searches from
            // the dialog reuse the same token.
            Map res=(Map) rpcClient.call("SearchSubtitles", new Object[]{sessionToken,parameters});
            res1=parseResults(res);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res1;
    }

    /**
     * @param downloadLink downloadLink for subtitle
     */
    public void downloadSubtitle(final String downloadLink){

        // onPreExecute runs on the UI thread before the background work, so the progress dialog is
        // already showing while the zip downloads.
        new AsyncTask<Void, Void, String>() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = MediaUtils.createProgressDialog(context, context.getString(R.string.subtitle_download));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void[] params) {
                return download(params);
            }

            @Override
            protected void onPostExecute(String result) {
                finish(result);
            }

            protected String download(Void[] params) {
                // A null file means the fetch failed. Then nothing is extracted, and only the
                // progress dialog is closed.
                File tmpZipFile = downloadZip(downloadLink);
                if (tmpZipFile != null) {
                    extractSubtitle(tmpZipFile);
                } else {
                    return null;
                }
                return null;
            }

            protected void finish(final String result) {
                super.onPostExecute(result);
                // Runs on the UI thread after download returns, in both the success and the
                // failure case.
                progressDialog.dismiss();
            }

        }.execute();
    }

    /**
     * @param downloadLink downloadLink for subtitle
     */
    private File downloadZip(String downloadLink) {

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Every download reuses dnld.zip in the app's private files folder, so each new download
        // overwrites the previous one.
        File opensubDir = context.getFilesDir();
        File output_file = new File(opensubDir, "dnld.zip");
        try {
            URL url = new URL(downloadLink);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200 returns null before a file is opened. The finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(output_file);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception while connecting or copying also gives null. The finally block then
            // closes whichever streams were opened.
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return output_file;
    }

    /** Extract the .srt entries of the zip file into the subtitles folder
     * @param zipFile the zip file to be extracted
     */
    private boolean extractSubtitle(File zipFile){

        File subtitle_dir = MediaUtils.subtitlesDir();

        try	{
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            File subtitle=null;
            while ((ze = zin.getNextEntry()) != null) {
                String path = ze.getName();
                if (ze.isDirectory()) {
                    // Directory entries are created next to the zip file, not in the subtitles
                    // folder.
                    File unzipFile = new File(zipFile.getParent(), path);
                    unzipFile.mkdirs();
                } else {
                    // The match is on the text ".srt" anywhere in the entry name. Other files are
                    // skipped, but the loop still closes each entry.
                    if (path.contains(".srt")) {
                        // keep only the file name so entries cannot escape the subtitles folder
                        subtitle = new File(subtitle_dir, new File(path).getName());

                        FileOutputStream fout = new FileOutputStream(subtitle);

                        int	len=0;
                        // zin.read returns -1 at the end of the current entry, so this loop copies
                        // only this entry.
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                        fout.close();
                    }

                }

                zin.closeEntry();
            }
            // After the loop, subtitle holds the last .srt entry written, or null when none
            // matched. Only that file is converted and handed on.
            zin.close();
            Log.e("subbbb",subtitle+"");
            if(listener!=null){
                // The listener receives the file returned by SubtitleConverter, not the raw .srt.
                File converted=SubtitleConverter.convertSrtFile(context,subtitle);
                listener.onSubtitleReady(converted);
            }

        } catch(IOException e) {
           e.printStackTrace();
            // download ignores this result. A failed extraction only means the listener is never
            // called.
            return false;
        }
        return true;
    }

    /**
     * onSubtitleReady is called from extractSubtitle, which runs in doInBackground, so
     * implementations get it off the UI thread.
     */
    public interface SubtitleListener{
        public void onSubtitleReady(File subtitle);
    }
}
