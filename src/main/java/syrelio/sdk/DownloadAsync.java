/*
 * Runs a device file download as an Android background task. A helper thread checks the server
 * address, starts a session and fetches up to two file lists into serialFiles, and doInBackground
 * waits at most iPre_Download_Timeout_Ms for it. If that step leaves sPreDownloadTestResult at
 * "NoError" and some list count is non-zero, GenerateSerialsDownloadList narrows serialFiles to
 * the wanted entries. The FilesList.json and FilesList2.json entries are then fetched first and
 * the rest after, each through GetFile with its token in mClientRequest.data. The session is ended
 * and "DownloadOK", "DownloadFailed" or "DownloadFailedBadSN" is returned; the helper thread and
 * the task share the fields, handed over by join.
 */
package syrelio.sdk;

import android.os.AsyncTask;

import java.io.File;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadAsync extends AsyncTask<String, String, String> {

    /**
     * Names of files to fetch; hsMissingFiles_Len starts at its size and is lowered by the second
     * list's count when that list is dropped, and it sizes the array GenerateSerialsDownloadList
     * builds.
     */
    private HashSet<String> hsMissingFiles = null;
    private int hsMissingFiles_Len = 0;
    private ClientRequest mClientRequest;
    /**
     * Static, so every instance shares it; each doInBackground replaces it with a new WCFService.
     */
    static WCFService                   service;
    private String                      path;
    private File folder;

    private volatile boolean            bCheck_Point_Reached  = false;
    /**
     * Time in milliseconds doInBackground waits for the pre-download thread before failing.
     */
    int                          iPre_Download_Timeout_Ms = 10000;

    ServiceResponse serviceResponse                           = null;
    RuleAction      ruleActions[]                             = null;
    DeviceFile      serialFiles[]                             = null;
    /**
     * Stays "NoError" while the pre-download step passes; any other value is returned from
     * doInBackground as the result.
     */
    String          sPreDownloadTestResult                    = "NoError";

    /**
     * A false json flag makes GenerateSerialsDownloadList keep that whole list; the counts mark
     * where list 0 ends and list 1 begins in serialFiles.
     */
    private boolean FilesList_Json = false;
    private boolean FilesList2_Json = false;
    private int			FilesList_Num = 0;
    private int 		FilesList2_Num = 0;
    private boolean SyrelioServerTrue = false;

    /**
     * missing_files must be a HashSet<String>: any other type throws ClassCastException here, and
     * null throws at size(); mkdir creates only the last folder level.
     */
    public DownloadAsync(ClientRequest clientRequest, Object missing_files, boolean Files_Json, boolean Files2_Json, int Files_Num, int Files2_Num, String path){

        mClientRequest = clientRequest;
        this.path = path;
        folder = new File(path);

        hsMissingFiles = (HashSet<String>)missing_files;
        hsMissingFiles_Len = hsMissingFiles.size();
        FilesList_Json = Files_Json;
        FilesList2_Json = Files2_Json;
        FilesList_Num = Files_Num;
        FilesList2_Num = Files2_Num;

        if(!folder.exists())
            folder.mkdir();
    }

    @Override
    protected String doInBackground(String... params) {

        service = new WCFService();

        // Data is cleared so the session start carries no leftover payload from an earlier run.
        mClientRequest.data = null;
        service.setClientRequest(mClientRequest);

        Thread threadPreDownloadTest = new Thread (new Runnable() {

            public void run() {
                // These defaults (true, 0) make the second list be skipped when GetServerAddress
                // throws, and the fields then say so, as when the server address is found.
                boolean GetFilesList = false;
                boolean Files2_Json = true;
                int Files2_Num = 0;

                try {
                    // When the server address is not found, the locals take the constructor values
                    // so list 1 can be fetched; otherwise list 1 is dropped, e.g. 10 missing names
                    // with FilesList2_Num 4 leave hsMissingFiles_Len at 6.
                    SyrelioServerTrue = service.GetServerAddress();
                    if (!SyrelioServerTrue) {
                        Files2_Json = FilesList2_Json;
                        Files2_Num = FilesList2_Num;
                        DeviceData.SyrelioServerTrue = false;
                    } else {
                        hsMissingFiles_Len = hsMissingFiles_Len - FilesList2_Num;
                        FilesList2_Num = 0;
                        FilesList2_Json = true;
                        DeviceData.SyrelioServerTrue = true;
                    }
                } catch (Exception e) {
                    hsMissingFiles_Len = hsMissingFiles_Len - FilesList2_Num;
                    FilesList2_Num = 0;
                    FilesList2_Json = true;
                    DeviceData.SyrelioServerTrue = true;
                }

                // Lists are requested only when a json flag is false or a count is positive; with
                // both flags true and counts 0 nothing is fetched and serialFiles stays null.
                if (!FilesList_Json || !Files2_Json || FilesList_Num > 0 || Files2_Num > 0) {
                    try {
                        serviceResponse = service.SessionStart();
                        if(serviceResponse.hasError) {

                            sPreDownloadTestResult = serviceResponse.errorMessgae;
                            return;

                        } else {
                            ruleActions = (RuleAction[]) serviceResponse.ruleActions;
                            mClientRequest.sessionID = serviceResponse.sessionID;
                        }
                    } catch (Exception e) {
                        // This does not return, so the thread still requests the lists, but the
                        // result is already not "NoError".
                        sPreDownloadTestResult = "DownloadFailed";
                    }

                    // Both GetFilesList calls send the serial number under "folder".
                    JSONObject folder = new JSONObject();
                    try {
                        folder.put("folder", mClientRequest.serialNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sPreDownloadTestResult = "DownloadFailed";
                    }
                    mClientRequest.data = folder;

                    if (!FilesList_Json || FilesList_Num > 0) {
                        try {


                            serviceResponse = service.GetFilesList(0);

                            if (serviceResponse.hasError) {
                                sPreDownloadTestResult = "DownloadFailedBadSN";
                                return;
                            }


                            mClientRequest.sessionID = serviceResponse.sessionID;
                            serialFiles = (DeviceFile[]) serviceResponse.data;
                            // FilesList_Num becomes the real list 0 length, which later marks the
                            // split point in serialFiles.
                            FilesList_Num = serialFiles.length;
                            GetFilesList = true;
                            if (serialFiles.length == 0) {
                                sPreDownloadTestResult = "DownloadFailed";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            sPreDownloadTestResult = "DownloadFailed";
                        }
                    }

                    if (!Files2_Json || Files2_Num > 0) {
                        try {


                            serviceResponse = service.GetFilesList(1);

                            if (serviceResponse.hasError) {
                                // A list 1 error means a bad serial number only when list 0 was
                                // not fetched; after a good list 0 it is ignored.
                                if (!GetFilesList)
                                    sPreDownloadTestResult = "DownloadFailedBadSN";
                            } else {

                                mClientRequest.sessionID = serviceResponse.sessionID;

                                if (GetFilesList) {
                                    DeviceFile files2[] = (DeviceFile[]) serviceResponse.data;
                                    int f2len = files2.length;
                                    int f1len = serialFiles.length;

                                    // List 0 entries come first, then list 1: with 3 and 2
                                    // entries, list 1 lands in slots 3 and 4.
                                    DeviceFile files[] = new DeviceFile[f1len + f2len];

                                    System.arraycopy(serialFiles, 0, files, 0, f1len);
                                    System.arraycopy(files2, 0, files, f1len, f2len);

                                    serialFiles = files;
                                    FilesList2_Num = f2len;

                                } else {

                                    serialFiles = (DeviceFile[]) serviceResponse.data;
                                    FilesList2_Num = serialFiles.length;

                                }

                                if (serialFiles.length == 0) {
                                    sPreDownloadTestResult = "DownloadFailed";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sPreDownloadTestResult = "DownloadFailed";
                        }
                    }

                }

            }
        });


        try {

            threadPreDownloadTest.start();
            // A thread still running after the timeout is interrupted and the download fails, so
            // nothing below reads what it is still writing.
            threadPreDownloadTest.join(iPre_Download_Timeout_Ms);
            if(threadPreDownloadTest.isAlive())
            {
                threadPreDownloadTest.interrupt();
                return "DownloadFailed";
            }
            // Reading the fields here is valid only because the thread has ended; any failure
            // string it set becomes the result.
            if(!sPreDownloadTestResult.equals("NoError"))
            {
                return sPreDownloadTestResult;
            }
        } catch (Exception e) {
            if (threadPreDownloadTest != null)
                threadPreDownloadTest.interrupt();

            return "DownloadFailed";
        }

        // Both counts zero means no entries to fetch; the result is then OK only when
        // FilesList_Json is true.
        if (FilesList_Num == 0 && FilesList2_Num == 0) {
            if (sPreDownloadTestResult != null && sPreDownloadTestResult.equals("DownloadFailedBadSN")) {
                return "DownloadFailedBadSN";
            } else {
                if (!FilesList_Json) {
                    return "DownloadFailed";
                } else {
                    return "DownloadOK";
                }
            }
        } else {

                if (sPreDownloadTestResult != null && sPreDownloadTestResult.equals("DownloadFailed")) {
                    return "DownloadFailed";
                }

            else {

                if (serialFiles != null) {
                    // From here serialFiles may hold null slots where fewer missing names matched
                    // than hsMissingFiles_Len.
                    serialFiles = GenerateSerialsDownloadList(serialFiles);
                    // Sizes are worked out over the narrowed list before any file is fetched.
                    service.CalculateSerialFilesSize(serialFiles);
                    bCheck_Point_Reached = true;

                    boolean bSkipFilesList = false;
                    boolean bSkipFilesList2 = false;
                    int downNum = 0;
                    int fileCount = serialFiles.length;

                    // file lists are downloaded first
                    for (int i = 0; i < fileCount; i++) {

                        DeviceFile file = serialFiles[i];
                        if (file != null) {

                            if(file.name.equals("FilesList.json")){
                                try {
                                    JSONObject serialfile = new JSONObject();
                                    serialfile.put("token", file.token);
                                    mClientRequest.data = serialfile;
                                    // GetFile gets this task and the token set just above; a false
                                    // return only leaves downNum unchanged.
                                    if (service.GetFile(file, path, this))
                                        downNum++;
                                    // Set even when GetFile returned false, so a list file that
                                    // failed is not retried in the second pass.
                                    bSkipFilesList = true;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "DownloadFailed";
                                }
                            }
                            else if (file.name.equals("FilesList2.json")){
                                try {
                                    JSONObject serialfile = new JSONObject();
                                    serialfile.put("token", file.token);
                                    mClientRequest.data = serialfile;
                                    if (service.GetFile(file, path, this))
                                        downNum++;
                                    bSkipFilesList2 = true;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "DownloadFailed";
                                }
                            }

                        }
                    }

                    // List files fetched in the first pass are skipped, so each counts once in
                    // downNum, which counts only the files that arrived.
                    for (int i = 0; i < fileCount; i++) {

                        try {
                            DeviceFile file = serialFiles[i];
                            if(file != null && (!bSkipFilesList || !file.name.equals("FilesList.json")) && (!bSkipFilesList2 || !file.name.equals("FilesList2.json"))) {

                                JSONObject serialfile = new JSONObject();
                                serialfile.put("token", file.token);
                                mClientRequest.data = serialfile;
                                if (service.GetFile(file, path, this))
                                    downNum++;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            return "DownloadFailed";
                        }
                    }

                    // The list and request data are cleared before the session is closed.
                    serialFiles = null;
                    mClientRequest.data = "";

                    try {
                        // SessionEnd failures are only printed; the result depends on downNum
                        // alone.
                        serviceResponse = service.SessionEnd();

                        if (!serviceResponse.hasError) {
                            ruleActions = (RuleAction[]) serviceResponse.ruleActions;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // fileCount counts the null slots left by GenerateSerialsDownloadList too, so
                    // 5 downloads in a 6-slot list returns "DownloadFailed".
                    if (downNum == fileCount) {
                        return "DownloadOK";
                    } else {
                        return "DownloadFailed";
                    }
                }
            }

        }

        // Reached when counts are non-zero but serialFiles is null.
        return "DownloadFailed";

    }

    /**
     * publishProgress is protected in AsyncTask, so this public method lets other code report
     * progress for this task.
     */
    public void doProgress(String... values) {
        publishProgress(values);
    }

    /**
     * Expects list 0 entries in slots 0 to FilesList_Num-1 and list 1 entries after them; returns
     * the full list, one list kept whole plus missing names from the other, or only missing names,
     * with unfilled slots left null.
     */
    private DeviceFile[] GenerateSerialsDownloadList(DeviceFile[] sfFullDownloadList)
    {
        DeviceFile[]    sfDownloadList;
        int         hssize = hsMissingFiles_Len;

        if (!FilesList_Json)
        {
            if (!FilesList2_Json) // simply download all files
                return sfFullDownloadList; // all files

            // With FilesList_Num 3 and hssize 2 the result has 5 slots: the 3 list 0 entries, then
            // up to 2 missing list 1 files.
            sfDownloadList = new DeviceFile[FilesList_Num + hssize]; // FL + Missing files

            System.arraycopy(sfFullDownloadList, 0, sfDownloadList, 0, FilesList_Num); // FL

            // Missing list 1 files follow the list 0 entries in the order they are found; matches
            // beyond hssize are dropped.
            int iIndex = 0;
            for (int i = FilesList_Num; i < sfFullDownloadList.length; i++) // missing files
            {
                DeviceFile file = sfFullDownloadList[i];
                if (file != null && hsMissingFiles.contains(file.name))
                {
                    // Fewer matches than hssize leave trailing nulls, which the download loops
                    // skip but still count in fileCount.
                    if (iIndex < hssize)
                        sfDownloadList[FilesList_Num + iIndex] = file;

                    iIndex++;
                }
            }

            return sfDownloadList;
        }

        if (!FilesList2_Json) // download FL2 + missing files from FL
        {
            // Missing list 0 files fill slots 0 to hssize-1 and list 1 follows: hssize 2 and
            // FilesList2_Num 3 give list 1 in slots 2 to 4.
            sfDownloadList = new DeviceFile[FilesList2_Num + hssize]; // FL2 + Missing files
            System.arraycopy(sfFullDownloadList, FilesList_Num, sfDownloadList, hssize, FilesList2_Num); // FL2

            int iIndex = 0;
            for (int i = 0; i < FilesList_Num; i++) // only missing files from FL
            {
                DeviceFile file = sfFullDownloadList[i];
                if (file != null && hsMissingFiles.contains(file.name))
                {
                    if (iIndex < hssize)
                        sfDownloadList[iIndex] = file;

                    iIndex++;
                }
            }

            return sfDownloadList;
        }

        // Both json flags true: only names in hsMissingFiles are kept, from either list, in list
        // order.
        sfDownloadList = new DeviceFile[hssize]; // all missing files
        int iIndex = 0;
        for (int i = 0; i < sfFullDownloadList.length; i++) // only missing files from FL + FL2
        {
            DeviceFile file = sfFullDownloadList[i];
            if (file != null && hsMissingFiles.contains(file.name))
            {
                if (iIndex < hssize)
                    sfDownloadList[iIndex] = file;

                iIndex++;
            }
        }

        return sfDownloadList;
    }

}
