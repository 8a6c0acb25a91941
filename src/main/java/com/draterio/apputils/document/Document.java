/*
 * Caches a cloud document as a file on the device, opens it in a viewer app and deletes it. The
 * file content arrives in one of two ways: as a Base64 field of a record that save decodes, or as
 * a raw binary stream that downloadToFile copies. Every file method resolves the path through
 * getDocumentFile, which needs context to be set, and failures reach the DocumentOwnerInterface
 * through setErrorFromIFS. Toasts are shown only when an Activity was supplied. Static helpers
 * split a document id on FILE_PARTS_DELIMETER into its class, number, sheet, revision, file number
 * with extension, and title.
 */
package com.draterio.apputils.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.draterio.apputils.BinaryCloudResult;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.CloudResourceExcludeClassMember;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.R;
import com.draterio.apputils.ResourceProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Document extends CloudResource {
    
    private static final String TAG = "Document";
    
    /**
     * Regex-escaped caret, so passing it to String.split matches a literal "^".
     */
    public static final String FILE_NAME_DELIMETER = "\\^";
    
    /**
     * Separates the parts of a document id that getFilePart reads by index.
     */
    public static final String FILE_PARTS_DELIMETER = "_TOUCHAPPSSPLITTEXT_";
    
    /**
     * Chunk size in bytes for each read from the binary download stream.
     */
    private static final int BINARY_DOWNLOAD_BUFFER_SIZE = 10000;
    
    /**
     * Base64 text that save decodes into the document file.
     */
    private String data;
    
    //A reference back to the detail view for showing error messages.
    @CloudResourceExcludeClassMember
    private Activity activity;
    
    /**
     * Name of the cached file relative to the chosen cache directory, and the Name filter sent to
     * the server.
     */
    private String fileName;
    
    @CloudResourceExcludeClassMember
    private DocumentOwnerInterface documentOwner;
    
    @CloudResourceExcludeClassMember
    private Context context;
    
    /**
     * The application context is kept for file and intent work, while the activity is kept only so
     * showToast can reach the UI thread.
     */
    public Document(String _fileName, DocumentOwnerInterface _documentOwner, Activity _activity) {
        activity = _activity;
        fileName = _fileName;
        documentOwner = _documentOwner;
        context = _activity.getApplicationContext();
    }
    
    /**
     * With this constructor activity is null, so showToast does nothing and errors reach only the
     * owner and the log.
     */
    public Document(String _fileName, DocumentOwnerInterface _documentOwner, Context _context) {
        fileName = _fileName;
        documentOwner = _documentOwner;
        context = _context;
        activity = null;
    }
    
    /**
     * Blank instance that DocumentProxy hands to ResourceProxy; results built this way lack
     * fileName and context until download copies them in.
     */
    Document() {
    }
    
    public String getFileName() {
        return fileName;
    }
    
    /**
     * Runs only when external storage is mounted, then deletes the top-level files of the external
     * cache dir followed by the internal cache dir.
     */
    public static void cleanDocumentCache(Context context) {
        //Delete every single file in the external cache dir. And then also internal cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            if (dir != null) {
                for (File currentFile : dir.listFiles()) {
                    currentFile.delete();
                }
            }
            dir = context.getCacheDir();
            if (dir != null) {
                for (File currentFile : dir.listFiles()) {
                    currentFile.delete();
                }
            }
        }
    }
    
    /**
     * False when getDocumentFile returns null, for example when the name is null or resolves
     * outside the cache directory.
     */
    public boolean isDownloaded( ) {
        File downloadedFile = getDocumentFile();
        if ((downloadedFile != null) && (downloadedFile.exists())) {
            return true;
        }
        return false;
    }

    /**
     * Requests the record whose Name matches fileName and, if the first result has no error, saves
     * its decoded data to the cache file. Every failure is passed to the owner as text, and
     * nothing is returned to the caller.
     */
    public void download(String url) {
        DocumentProxy proxy = new DocumentProxy(context);
        CloudRecord options = new CloudRecord();
        options.addParam("Name", fileName);
        try {
            //Make sure we get only one document. Since fileName is unique, the returned array should only contain one document.
            proxy.setURLParameter("pageSize", "1");
            proxy.setURLParameter("page", "1");
            Document[] resultArray = proxy.get(url, options);
            if (resultArray.length > 0 && !resultArray[0].hasError()) {
                // Results come from the blank prototype, so they need this object's name and
                // context before save can resolve a path.
                resultArray[0].fileName = fileName;
                resultArray[0].context = context;
                resultArray[0].save();
            }
            // Checked separately because a result without an error has already been saved above.
            if (resultArray.length > 0 && resultArray[0].hasError()) {
                String errorString = resultArray[0].getError().getErrorText();
                Log.d(TAG, errorString);
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS(errorString);
                }
            }

        } catch (OfflineException e) {
            Log.d(TAG, e.toString());
            if (documentOwner != null) {
                documentOwner.setErrorFromIFS("Offline exception");
            }
        } catch (CloudException e) {
            Log.d(TAG, e.toString());
            if (documentOwner != null) {
                documentOwner.setErrorFromIFS("Communication exception: " + e.getMessage());
            }
        } catch (OutOfMemoryError e) {
            //Out of memory is a OutOfMemoryError, and not a exception.
            Log.d(TAG, e.toString());
            if (documentOwner != null) {
                documentOwner.setErrorFromIFS("Memory exception: " + e.getMessage());
            }
        }
    }

    /**
     * Streams the response for url, with Name as a URL parameter, into the cache file. Each catch
     * deletes the partly written file, so isDownloaded does not report a failed download as
     * present.
     */
    public void downloadToFile(String url) {
        DocumentProxy proxy = new DocumentProxy(context);
        File downloadedFile = getDocumentFile();
        if (downloadedFile != null) {
            FileOutputStream fo = null;
            InputStream in = null;
            try {
                proxy.setURLParameter("Name", fileName);
                //Make the call to the IFS server.
                BinaryCloudResult binaryResult = proxy.binaryGet(url);
                //Make sure that there is place on the device to store the file and save it.
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                } else {
                    downloadedFile.getParentFile().mkdirs();
                }
                try {
                    fo = new FileOutputStream(downloadedFile);
                } catch (IOException e) {
                    Log.w(TAG, e.toString());
                    showToast(R.string.detail_view_storage_error);
                    fo = null;
                }
                // When the file cannot be opened, a toast has been shown and the stream is never
                // read, so no emptiness error follows.
                if (fo != null) {
                    int bytesRead = 0;
                    int totalNumberOfBytesRead = 0;
                    // With a null result the total stays 0 and the check below throws.
                    if (binaryResult != null) {
                        in = binaryResult.getInputStream();
                        byte buffer[] = new byte[BINARY_DOWNLOAD_BUFFER_SIZE];
                        while (true) {
                            // For an empty stream the first read returns -1, the loop ends with a
                            // total of 0, and a CloudException carrying empty_data_err follows.
                            bytesRead = in.read(buffer);
                            // The total only feeds the emptiness check below.
                            if (bytesRead > 0) {
                                totalNumberOfBytesRead += bytesRead;
                                fo.write(buffer, 0, bytesRead);
                            } else {
                                break;
                            }
                        }
                    }
                    if (totalNumberOfBytesRead <= 0) {
                        //No data from server; the handler below deletes the file.
                        throw new CloudException(context.getString(R.string.empty_data_err));
                    }
                }
            } catch (OfflineException e) {
                Log.d(TAG, e.toString());
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS("Offline exception");
                }
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } catch (CloudException e) {
                Log.d(TAG, e.toString());
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS("Communication exception: " + e.getMessage());
                }
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } catch (OutOfMemoryError e) {
                //Out of memory is a OutOfMemoryError, and not a exception.
                Log.d(TAG, e.toString());
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS("Memory exception: " + e.getMessage());
                }
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } catch (IllegalStateException e) {
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS("Illegal state: " + e.getMessage());
                }
                Log.d(TAG, e.toString());
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } catch (IOException e) {
                if (documentOwner != null) {
                    documentOwner.setErrorFromIFS("IO problem: " + e.getMessage());
                }
                Log.d(TAG, e.toString());
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
            } finally {
                // Each close catches its own IOException, so a failure closing the file still lets
                // the input stream close.
                if (fo != null) {
                    //Make sure file is closed after downloading.
                    try {
                        fo.close();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        } else {
            showToast(R.string.detail_view_storage_error);
        }
    }

    /**
     * Does nothing when the file is missing. The MIME type comes from the lowercased extension,
     * for example "report.PDF" gives "pdf" and then "application/pdf". An unknown extension yields
     * a null type.
     */
    public void open() {
        File fileToOpen = getDocumentFile();
        if ((fileToOpen != null) && (fileToOpen.exists())) {

            Uri uri = Uri.fromFile(fileToOpen);
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, type);
            // Needed because startActivity is called on a Context that may not be an Activity.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                //There is no program on the opsys to handle this file type, show error message to user.
                showToast(String.format(context.getString(R.string.detail_view_noviewer_error), type));
            }
        }
    }

    /**
     * Posting through runOnUiThread lets download code on any thread report errors, and the check
     * inside skips the toast once the activity is finishing.
     */
    private void showToast(final String errormessage) {
        // if activity is not set, do not show any error message 
        if (activity == null) {
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    Toast.makeText(context, errormessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Same behaviour as the String overload, taking a string resource id.
     */
    private void showToast(final int errorMessageStringId) {
        // if activity is not set, do not show any error message 
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    Toast.makeText(context, errorMessageStringId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The boolean returned by delete is ignored.
     */
    public void delete() {
        File fileToDelete = getDocumentFile();
        if ((fileToDelete != null) && (fileToDelete.exists())) {
            fileToDelete.delete();
        }
    }
    
    /**
     * Copies a bundled raw resource into the cache file in 1000-byte chunks, preparing the path
     * the same way as the downloads.
     */
    public void saveFromRawResource(int resourceId) { 
        File temp = getDocumentFile();
        if (temp != null) {

            if (temp.exists()) {
                temp.delete();
            } else {
                temp.getParentFile().mkdirs();
            }
            InputStream inputStream = null;
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(temp);
                inputStream = context.getResources().openRawResource(resourceId);
                byte[] buffer = new byte[1000];
                while (true) {     
                    int count = inputStream.read(buffer);
                    // read returns -1 only at end of stream.
                    if (count != -1) {
                        fo.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, e.toString());
                showToast(R.string.detail_view_storage_error);
            } finally {
                if (fo != null) {
                    try {
                        fo.close();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Called only from download on a result object whose fileName and context were copied in.
     */
    private void save() {
        File temp = getDocumentFile();
        if (temp != null) {

            if (temp.exists()) {
                temp.delete();
            } else {
                temp.getParentFile().mkdirs();
            }

            OutputStream fo = null;
            try {
                fo = new FileOutputStream(temp);
                // The whole file is decoded in memory at once, and an OutOfMemoryError here
                // reaches the catch in download.
                fo.write(Base64.decode(data, Base64.DEFAULT));
            } catch (IOException e) {
                Log.w(TAG, e.toString());
                showToast(R.string.detail_view_storage_error);
            } finally {
                if (fo != null) {
                    //Make sure file is closed after downloading.
                    try {
                        fo.close();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Tries the external cache dir when storage is mounted, then the internal cache dir, and uses
     * the files dir only if getCacheDir returns null. A name rejected by fileInDirectory for the
     * external dir is checked again for the internal one. A null result shows the storage toast,
     * and every caller checks for null.
     */
    private File getDocumentFile() {
        File temp = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File directory = context.getExternalCacheDir();
            if (directory != null) {
                temp = fileInDirectory(directory, fileName);
            }
        }
        if (temp == null) {
            //If we don't have any external cache directory, use internal storage area.
            File directory = context.getCacheDir();
            if (directory != null) {
                temp = fileInDirectory(directory, fileName);
            } else {
                directory = context.getFilesDir();
                if (directory != null) {
                    temp = fileInDirectory(directory, fileName);
                }
            }
        }
        if (temp == null) {
            showToast(R.string.detail_view_storage_error);
        }
        return temp;
    }

    /**
     * Accepts the file only if its canonical path lies inside the directory's canonical path. A
     * separator is appended to the base so that "/cache/docs2/x" does not pass for base
     * "/cache/docs". For name "../x" the candidate resolves outside and null is returned. A null
     * name or a canonicalization IOException also gives null.
     */
    private static File fileInDirectory(File directory, String name) {
        if (name == null) {
            return null;
        }
        File candidate = new File(directory, name);
        try {
            String basePath = directory.getCanonicalPath();
            String candidatePath = candidate.getCanonicalPath();
            if (candidatePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return candidate;
            }
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        }
        return null;
    }

    public DocumentOwnerInterface getDocumentOwner() {
        return documentOwner;
    }

    /**
     * Part 0 of the id.
     */
    public static String getDocClass(String docId) {
        return getFilePart(docId, 0);
    }

    public static String getDocNo(String docId) {
        return getFilePart(docId, 1);
    }

    public static String getDocSheet(String docId) {
        return getFilePart(docId, 2);
    }

    public static String getDocRev(String docId) {
        return getFilePart(docId, 3);
    }

    /**
     * Text of part 4 before its first dot, e.g. "1.tar.gz" gives "1".
     */
    public static String getDocFileNo(String docId) {
        String filePart = getFilePart(docId, 4);
        return filePart.substring(0, filePart.indexOf("."));
    }

    /**
     * Part 4 from its first dot on, dot included, e.g. "1.tar.gz" gives ".tar.gz".
     */
    public static String getDocExtension(String docId) {
        String filePart = getFilePart(docId, 4);
        return filePart.substring(filePart.indexOf("."));
    }

    public static String getDocTitle(String docId) {
        return getFilePart(docId, 5);
    }

    /**
     * split treats the delimiter as a regex, and since it contains no metacharacters it matches
     * literally. Returns null when there are not index+1 parts, e.g. "A_TOUCHAPPSSPLITTEXT_B" with
     * index 2. Trailing empty parts are dropped by split, so an id ending in the delimiter loses
     * them.
     */
    private static String getFilePart(String docId, int index) {
        String[] splitResult = docId.split(FILE_PARTS_DELIMETER);
        if (splitResult != null && splitResult.length > index) {
            return splitResult[index];
        }
        return null;
    }
    
    /**
     * Typed proxy whose prototype is a blank Document; each download method creates its own, so
     * URL parameters set on one are not shared with the other.
     */
    private class DocumentProxy extends ResourceProxy<Document> {

        DocumentProxy(Context context) {
            super(context, new Document());
        }
    }

}
