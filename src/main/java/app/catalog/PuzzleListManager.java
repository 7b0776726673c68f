/*
 * Builds and maintains the sectioned puzzle list that the app shows. On construction it picks a
 * source list: the debug asset on test devices, otherwise the persisted encrypted file reconciled
 * against the bundled default list, otherwise the default list itself. It turns each section that
 * suits the usage counter into a PuzzleSection and sorts them. refresh asks the server for items
 * changed since lastUpdateTime, swaps them into the matching sections and saves the whole list
 * encrypted. version, lastUpdateTime, the two base URLs and sections form the persisted state:
 * they are read on load, changed by refresh and written by toJson.
 */
package app.catalog;

import android.content.Context;

import app.config.AppUtils;
import app.config.SettingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import network.RemoteHttpMethods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleListManager {

    /**
     * Private channel from fetchRemote to refresh. onUpdate carries parsed items grouped by
     * section uuid, onNoUpdate only the base URLs and server time, and onError the failure.
     */
    private interface ListFetchListener {
        void onUpdate(HashMap updatedSections, long lastUpdateTime, String httpBaseUrl, String imageBaseUrl, long serverTime);

        void onNoUpdate(String httpBaseUrl, String imageBaseUrl, long serverTime);

        void onError(Exception e);
    }

    /**
     * successful is true only when the server sent items. serverTime is -1 after an error.
     * updatedSections maps changed section uuids to "UPDATED" and is null when there was no
     * update.
     */
    public interface UpdateCallback {
        void onComplete(boolean successful, long serverTime, HashMap updatedSections);
    }

    private Context context;
    private String filePath;
    private String defaultListAsset;
    private String debugListAsset;
    private int version;
    /**
     * Serves as the "since" time for server queries. It is loaded from the list, advanced by
     * refresh and saved by toJson.
     */
    private long lastUpdateTime;
    /**
     * Set at construction and at the start of each refresh. It is never persisted.
     */
    private long lastFetchTime;
    private String httpBaseUrl;
    private String imageBaseUrl;
    /**
     * Read once at construction. It decides which sections load keeps and is passed to each kept
     * section.
     */
    private int usageCounter;

    /**
     * PuzzleSection objects, sorted by sort index after load.
     */
    private ArrayList sections;


    public PuzzleListManager(Context context) {
        filePath = "";
        defaultListAsset = "assets/lists/DefaultPuzzleList.json";
        debugListAsset = "assets/lists/DebugPuzzleList.json";
        version = 0;
        lastUpdateTime = 0;
        lastFetchTime = 0;

        // Default URLs, used only when the loaded list and the server do not supply their own.
        httpBaseUrl = "https://api.app-backend.example/";

        imageBaseUrl = "https://s3-eu-west-1.amazonaws.com/app-images-bucket/";
        this.sections = new ArrayList();
        this.context = context;
        lastFetchTime = (new Date()).getTime();
        usageCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
        this.filePath = AppUtils.getPuzzleListDataDir(context) + "/" + "PuzzleList.data";
        // Load must run last, because it reads filePath, usageCounter and the default field values
        // set above.
        load();
    }

    /**
     * Serialises the current in-memory state and overwrites the persisted file, using the same key
     * that readListFile decrypts with. Returns false if anything throws.
     */
    public boolean saveList() {
        boolean status = false;
        JSONObject jo = null;
        String data = null;
        String encPayload = null;

        try {
            jo = toJson();
            if (jo != null) {
                data = jo.toString();

                //update the encrypted saved list
                encPayload = AppUtils.encryptPayload("YOUR_LIST_ENCRYPTION_KEY", data);
                AppUtils.writeTextFile(filePath, encPayload);
                status = true;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return status;
    }

    /**
     * Ascending sort index, so sections with indexes 3, 1, 2 end up in the order 1, 2, 3.
     */
    private void sortSections() {
        if (sections.size() > 0) {
            Collections.sort(sections, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareRank((PuzzleSection) o1, (PuzzleSection) o2);
                }

                public int compareRank(PuzzleSection s1, PuzzleSection s2) {
                    return (s1.getSortIndex() - s2.getSortIndex());
                }
            });
        }
    }

    /**
     * We want to take the downloaded list and compare its sections to our current list
     * We can take the titles, sort index etc from the download and update existing sections.
     * New sections need to be added
     */
    private JSONObject mergeWithNewList(JSONObject currentList) {

        JSONObject merged = null;
        JSONObject downloadedList = null;
        JSONObject js = null;
        JSONArray currentSections = null;
        JSONArray downloadedSections = null;
        JSONArray mergedSections = null;
        JSONObject currentSection = null;
        JSONObject downloadedSection = null;
        String currentSectionUuid = "";
        int currentListVersion = 0;
        int downloadedListVersion = 0;

        // Returning null tells loadList to keep the persisted list as it is. A non-null result
        // replaces it in memory only.
        merged = currentList;


        //load the downloaded list
        try {
            // The list to merge with is the bundled default asset, read with decryption. It is
            // null when it cannot be read or has too few sections.
            downloadedList = readListFile(defaultListAsset, true);
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }

        if (downloadedList == null) {
            return null;
        }

        // The full rebuild runs only when the bundled version is higher: current 4 against bundled
        // 5 rebuilds, while 5 against 5 goes to the repair branch. A missing "version" in either
        // list throws and returns null.
        boolean doFull = true;

        try {
            currentListVersion = currentList.getInt("version");
            downloadedListVersion = downloadedList.getInt("version");
            //if the downloaded list is newer, full replace
            if (downloadedListVersion <= currentListVersion) {
                doFull = false;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }

        //if the downloaded list is newer, full replace
        if (doFull) {
            AppUtils.logInfo("MainPuzzleList", "updateCurrentList -> old:" + currentListVersion + " new:" + downloadedListVersion);
            try {
                merged = new JSONObject();
                merged.put("version", downloadedList.getInt("version"));
                merged.put("httpBaseUrl", downloadedList.getString("httpBaseUrl"));
                merged.put("imageBaseUrl", downloadedList.getString("imageBaseUrl"));
                // The later of the two times is kept, so the server query never moves back: a
                // current 2000 against a bundled 1500 keeps 2000.
                merged.put("lastUpdateTime", Math.max(currentList.getLong("lastUpdateTime"), downloadedList.getLong("lastUpdateTime")));

                currentSections = currentList.getJSONArray("sections");
                downloadedSections = downloadedList.getJSONArray("sections");
                mergedSections = new JSONArray();

                // For example, a current default section A and custom section X, with bundled A'
                // and Y, merge to [A with A' details, Y]. X is dropped, and the order is set later
                // by sortSections.
                for (int i = 0; i < currentSections.length(); i++) {
                    js = (JSONObject) currentSections.get(i);
                    if (js != null) {
                        //get the uuid of the current section
                        currentSectionUuid = js.getString("uuid");
                        //default sections keep their items and take the downloaded details, other current sections are dropped
                        if (isDefaultSection(currentSectionUuid)) {
                            // When no bundled section has the same uuid, the current default
                            // section is kept with its old details.
                            for (int k = 0; k < downloadedSections.length(); k++) {
                                js = (JSONObject) downloadedSections.get(k);
                                if (js.getString("uuid").equalsIgnoreCase(currentSectionUuid)) {
                                    String title = js.getString("title");
                                    int index = js.getInt("index");
                                    String titleImage = js.getString("titleImage");
                                    boolean titleVisibility = js.getBoolean("titleVisibility");
                                    int itemsWidthWeight = js.getInt("itemsWidthWeight");
                                    int displayLimit = js.getInt("displayLimit");

                                    //update the current section with the downloaded details while KEEPING THE EXISTING ITEMS
                                    currentSections.getJSONObject(i).put("title", title);
                                    currentSections.getJSONObject(i).put("index", index);
                                    currentSections.getJSONObject(i).put("titleImage", titleImage);
                                    currentSections.getJSONObject(i).put("titleVisibility", titleVisibility);
                                    currentSections.getJSONObject(i).put("itemsWidthWeight", itemsWidthWeight);
                                    currentSections.getJSONObject(i).put("displayLimit", displayLimit);
                                    break;
                                }
                            }
                            //add the updated section
                            mergedSections.put(currentSections.get(i));
                        }
                    }
                }

                //now add the downloaded sections that are not default sections
                for (int k = 0; k < downloadedSections.length(); k++) {
                    // Non-default bundled sections are added whole, after the kept default
                    // sections.
                    js = (JSONObject) downloadedSections.get(k);
                    if (js != null) {
                        currentSectionUuid = js.getString("uuid");
                        //ignore this if this is a default section
                        if (!isDefaultSection(currentSectionUuid)) {
                            mergedSections.put(js);
                        }
                    }
                }

                //replace the sections with the merged ones
                merged.put("sections", mergedSections);
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        } else {
            try {
                // The usage counter is read fresh from settings here, not from the field.
                int currentReports = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
                boolean recoveredItems = false;

                currentSections = currentList.getJSONArray("sections");
                downloadedSections = downloadedList.getJSONArray("sections");

                if (currentSections == null || downloadedSections == null) {
                    return null;
                }

                // Repair continues only when the app has been used more than 3 times and either a
                // missing section was reported or the current list has fewer sections than the
                // bundled one. With counter 5, no report and 8 against 10 sections, it continues;
                // with counter 2 it always stops.
                if (currentReports <= 3 ||
                        (SettingManager.getInstance(context).getBoolean("hasReportedMissingSection", false) == false &&
                        currentSections.length() >= downloadedSections.length())) {
                    //no need to continue, go back to normal
                    return null;
                }

                // Clears the report flag, so one report leads to one repair pass.
                SettingManager.getInstance(context).putSetting("hasReportedMissingSection", "false");

                AppUtils.logDebug("MainPuzzleList", "updateCurrentList -> potentially missing sections, current: " + currentSections.length() + " vs " + downloadedSections.length());

                //check if the essential sections are in place

                //if we don't find these sections, add them
                boolean missingRecentlyAdded = true;
                // Each flag starts true. It is cleared when its section is found with items, or
                // when the items were copied in from the bundled list.
                boolean missingStaffPicks = true;
                boolean missingTrending = true;

                //loop through the the current sections
                for (int i = 0; i < currentSections.length(); i++) {
                    // The same check repeats for three fixed uuids. mergedSections is reused here
                    // only to hold a section's items. A section without "items" throws, ending in
                    // the catch with null.
                    currentSection = (JSONObject) currentSections.get(i);
                    //look for the default essential sections
                    currentSectionUuid = currentSection.getString("uuid");

                    if (currentSectionUuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538")) {
                        mergedSections = currentSection.getJSONArray("items");
                        if (mergedSections == null || mergedSections.length() <= 0) {
                            //find the section
                            downloadedSection = findSectionByUuid(downloadedSections, "38EF3D7D-15EB-469E-AC97-9529BB836538");
                            //populate the contents
                            if (downloadedSection != null) {
                                mergedSections = downloadedSection.getJSONArray("items");
                                if (mergedSections != null) {
                                    //we have a chance to recover the items for this section
                                    currentList.getJSONArray("sections").getJSONObject(i).put("items", mergedSections);
                                    missingRecentlyAdded = false;
                                    recoveredItems = true;
                                }
                            }
                        } else {
                            missingRecentlyAdded = false;
                        }

                    } else if (currentSectionUuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                        mergedSections = currentSection.getJSONArray("items");
                        if (mergedSections == null || mergedSections.length() <= 0) {
                            //find the section
                            downloadedSection = findSectionByUuid(downloadedSections, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                            //populate the contents
                            if (downloadedSection != null) {
                                mergedSections = downloadedSection.getJSONArray("items");
                                if (mergedSections != null) {
                                    //we have a chance to recover the items for this section
                                    currentList.getJSONArray("sections").getJSONObject(i).put("items", mergedSections);
                                    missingStaffPicks = false;
                                    recoveredItems = true;
                                }
                            }
                        } else {
                            missingStaffPicks = false;
                        }

                    } else if (currentSectionUuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685")) {
                        mergedSections = currentSection.getJSONArray("items");
                        if (mergedSections == null || mergedSections.length() <= 0) {
                            //find the section
                            downloadedSection = findSectionByUuid(downloadedSections, "463A187A-030A-461E-AC81-04654C980685");
                            //populate the contents
                            if (downloadedSection != null) {
                                mergedSections = downloadedSection.getJSONArray("items");
                                if (mergedSections != null) {
                                    //we have a chance to recover the items for this section
                                    currentList.getJSONArray("sections").getJSONObject(i).put("items", mergedSections);
                                    missingTrending = false;
                                    recoveredItems = true;
                                }
                            }
                        } else {
                            missingTrending = false;
                        }
                    }

                    //all essential sections found, stop looking
                    if (missingRecentlyAdded == false && missingStaffPicks == false && missingTrending == false) {
                        // Once all three are satisfied, the other sections are not examined.
                        break;
                    }
                }

                //is there still a missing section??
                if (missingRecentlyAdded == false && missingStaffPicks == false && missingTrending == false) {
                    //we have all the sections we needed
                    //have we successfully recovered items for specific required sections
                    if (recoveredItems) {
                        //empty items were recovered from the downloaded list
                        //save this list
                        return currentList;
                    } else {
                        //we have all the sections
                        //and all the sections now contains items
                        return null;
                    }
                }

                //are we missing one of these sections, replace now
                if (missingRecentlyAdded) {
                    //find the section
                    downloadedSection = findSectionByUuid(downloadedSections, "38EF3D7D-15EB-469E-AC97-9529BB836538");
                    //add now
                    if (downloadedSection != null) {
                        // Appending to currentSections changes currentList, because the array is
                        // the one taken from it. A section with no bundled counterpart stays
                        // missing.
                        currentSections.put(downloadedSection);
                        AppUtils.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
                    }
                }

                // Sections are appended in the order of these three checks. All three checks use
                // the same pattern.
                if (missingTrending) {
                    //find the section
                    downloadedSection = findSectionByUuid(downloadedSections, "463A187A-030A-461E-AC81-04654C980685");
                    //add now
                    if (downloadedSection != null) {
                        currentSections.put(downloadedSection);
                        AppUtils.logDebug("MainPuzzleList", "updateCurrentList -> missing Trending added");
                    }
                }

                if (missingStaffPicks) {
                    //find the section
                    downloadedSection = findSectionByUuid(downloadedSections, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                    //add now
                    if (downloadedSection != null) {
                        currentSections.put(downloadedSection);
                        AppUtils.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
                    }
                }

                //save this list
                return currentList;

            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        // Reached only from the full-rebuild branch.
        return merged;
    }

    /**
     * Sections whose toJson returns null are left out of the saved list.
     */
    private JSONArray sectionsToJson() {
        JSONArray json = new JSONArray();
        JSONObject jo;
        for (int i = 0; i < sections.size(); i++) {
            jo = ((PuzzleSection) sections.get(i)).toJson(true, false);
            if (jo != null) {
                json.put(jo);
            }
        }
        return json;
    }


    /**
     * Writes the same keys that load reads back, so a saved list reloads with the same version,
     * time and URLs.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("version", this.version);
        jo.put("lastUpdateTime", this.lastUpdateTime);
        jo.put("httpBaseUrl", this.httpBaseUrl);
        jo.put("imageBaseUrl", this.imageBaseUrl);
        jo.put("sections", sectionsToJson());
        return jo;
    }

    /**
     * Returns null when the file is missing or empty, when decryption yields nothing, when parsing
     * throws, or when the list has 5 or fewer sections. A list with 6 sections passes, one with 5
     * does not. The persisted file and the bundled assets are both read through the same asset
     * helpers.
     */
    private JSONObject readListFile(String filePath, boolean decrypt) {
        JSONObject jo = null;
        String data = "";

        try {
            data = "";
            if (AppUtils.assetExists(context, filePath)) {
                data = AppUtils.readAssetText(context, filePath);
                if (data != null && data.length() > 0) {
                    if (decrypt) {
                        data = AppUtils.decryptConfig("YOUR_LIST_ENCRYPTION_KEY", data);
                    }

                    if (data != null && data.length() > 0) {
                        //get the content as JSONObject
                        jo = new JSONObject(data);

                        //basic check
                        if (jo.getJSONArray("sections") != null && jo.getJSONArray("sections").length() > 5) {
                            AppUtils.logInfo("MainPuzzleList", "we have a valid list");
                        } else {
                            AppUtils.logError("MainPuzzleList", "we have an invalid list!!", new Exception("MainPuzzleList -> getJSONObjectFromFile"));
                            jo = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            jo = null;
            AppUtils.logException(e);
        }

        return jo;
    }

    /**
     * Priority order: a debug list on test devices, then the persisted list reconciled with the
     * bundled one, then the bundled default.
     */
    private JSONObject loadList() {
        JSONObject jo = null;

        //see if this is a test device
        if (AppUtils.isTestDevice()) {
            //does the debug asset exist
            if (AppUtils.assetExists(context, debugListAsset)) {
                // On a test device a valid debug list wins outright and also overwrites the
                // persisted file.
                jo = loadDebugList();
                if (jo != null) {
                    return jo; //dont do anything else
                }
            }
        }

        //get the persisted list
        jo = readListFile(filePath, true);
        if (jo != null) {
            //merge with the default list stored locally
            JSONObject merged = mergeWithNewList(jo);

            //a null here will tell us we don't have any different list, we will use the persisted data
            if (merged != null) {
                jo = merged;
            }

            return jo;
        } else {
            //the persisted list could not be read, fall back to the default list
            jo = loadDefaultList();
        }

        return jo;
    }

    /**
     * Asks the server for section items updated after lastDataCheck and reports the result through
     * the listener, either from the request callback or at once when starting the request throws.
     */
    private void fetchRemote(long lastDataCheck, final ListFetchListener listener) {
        //ask the server for section items updated since the last check
        try {
            RemoteHttpMethods.getPuzzleSectionData(
                    lastDataCheck,
                    new RemoteHttpMethods.ObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObject) {
                            long serverTime = 0;
                            JSONArray data = null;
                            String sectionUuid = "";
                            long lastBadgedUpdate = 0;
                            long lastRegularUpdate = 0;

                            long maxAllowedReceivedUpdatetime = 0;
                            HashMap updates = null;
                            String httpBaseUrl = "";
                            String imageBaseUrl = "";

                            JSONObject jo = null;

                            try {
                                if (responseObject != null) {
                                    //get the new base urls
                                    httpBaseUrl = responseObject.optString("httpBaseUrl", PuzzleListManager.this.httpBaseUrl);
                                    imageBaseUrl = responseObject.optString("imageBaseUrl", PuzzleListManager.this.imageBaseUrl);

                                    //get the server utc time
                                    serverTime = responseObject.optLong("serverDateTime", (new Date()).getTime());

                                    //get the data, items grouped by their section
                                    data = responseObject.optJSONArray("sectionDetails");

                                    //check if we have data
                                    if (data.length() > 0) {
                                        //group the items by their sections
                                        lastBadgedUpdate = PuzzleListManager.this.lastUpdateTime;
                                        // Both times start at the stored time, so neither goes
                                        // below it. After the loop, the regular time is kept only
                                        // if some regular item moved it past lastDataCheck. With a
                                        // stored time of 100, no regular items and a hot item at
                                        // 150, the result is 150; with a regular item at 120 as
                                        // well, it is 120.
                                        lastRegularUpdate = PuzzleListManager.this.lastUpdateTime;
                                        updates = new HashMap();
                                        for (int i = 0; i < data.length(); i++) {
                                            //get the details
                                            jo = data.getJSONObject(i);
                                            if (jo != null) {
                                                // Entries without a sectionId are skipped entirely,
                                                // including for time tracking. An entry without
                                                // "updated" counts as the stored time.
                                                sectionUuid = jo.optString("sectionId", "");
                                                maxAllowedReceivedUpdatetime = jo.optLong("updated", PuzzleListManager.this.lastUpdateTime);
                                                if (sectionUuid.length() > 0) {
                                                    //hot items and regular items keep separate latest update times
                                                    if (jo.optString("badge", "").equalsIgnoreCase("hot")) {
                                                        //our max update time stamp for badged items
                                                        lastBadgedUpdate = Math.max(maxAllowedReceivedUpdatetime, lastBadgedUpdate);
                                                    } else {
                                                        lastRegularUpdate = Math.max(maxAllowedReceivedUpdatetime, lastRegularUpdate);
                                                    }

                                                    //parse the item
                                                    CatalogItem item = CatalogItem.fromJson(jo);
                                                    // The item is parsed from the same object that
                                                    // carries its sectionId and badge.
                                                    if (item != null) {
                                                        //now add this flagged item to its corresponding section
                                                        if (!updates.containsKey(sectionUuid)) {
                                                            updates.put(sectionUuid, new ArrayList());
                                                        }
                                                        //now add the item to the array
                                                        ((ArrayList) updates.get(sectionUuid)).add(item);
                                                    }
                                                }
                                            }
                                        }

                                        //when no regular item is newer than the last check, use the hot items' time
                                        lastRegularUpdate = (lastRegularUpdate != lastDataCheck) ? lastRegularUpdate : lastBadgedUpdate;

                                        //if we have any updates, trigger the action
                                        if (updates.size() > 0) {
                                            // onUpdate needs at least one parsed item. Entries
                                            // that all fail to parse end in onNoUpdate, even
                                            // though their times were counted.
                                            if (listener != null)
                                                listener.onUpdate(updates, lastRegularUpdate, httpBaseUrl, imageBaseUrl, serverTime);
                                        } else {
                                            if (listener != null)
                                                listener.onNoUpdate(httpBaseUrl, imageBaseUrl, serverTime);
                                        }
                                    } else {
                                        if (listener != null)
                                            listener.onNoUpdate(httpBaseUrl, imageBaseUrl, serverTime);
                                    }
                                } else {
                                    // A null response is reported as an error instead of "no
                                    // update".
                                    if (listener != null)
                                        listener.onError(new Exception("null responseObject"));
                                }
                            } catch (Exception ex) {
                                // Failures while parsing, and those thrown by the listener itself,
                                // both end here.
                                if (listener != null) listener.onError(ex);
                                AppUtils.logInfo("MainPuzzleList", ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            //problem
                            if (listener != null)
                                listener.onError(e);
                        }
                    }
            );
        } catch (Exception ex) {
            // Covers failures thrown while the request is being started, before any callback runs.
            if (listener != null)
                listener.onError(ex);
            AppUtils.logInfo("MainPuzzleList", ex.getMessage());
        }
    }

    /**
     * Returns the first section whose uuid matches case-insensitively. Gives null for null
     * arguments, for no match, or when an entry cannot be read.
     */
    private JSONObject findSectionByUuid(JSONArray json, String sectionUuid) {
        JSONObject jo = null;
        JSONObject jseek = null;

        if (json == null || sectionUuid == null)
            return jo;

        try {
            for (int k = 0; k < json.length(); k++) {
                jseek = (JSONObject) json.get(k);
                if (jseek != null) {
                    if (jseek.getString("uuid").equalsIgnoreCase(sectionUuid)) {
                        jo = jseek;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return jo;
    }

    /**
     * True for eight fixed section uuids, compared case-insensitively. These sections keep their
     * items in a full rebuild.
     */
    private boolean isDefaultSection(String uuid) {
        boolean status = false;

        if (uuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1") ||
                uuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B") ||
                uuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538") ||
                uuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685") ||
                uuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") ||
                uuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4") ||
                uuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810") ||
                uuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD")


        ) {
            status = true;
        }

        return status;
    }

    private void load() {
        int i;
        JSONObject jo = null;
        PuzzleSection section = null;
        JSONArray ja = null;

        try {
            jo = loadList();
            if (jo != null) {
                // Keys missing from the list keep the values set in the constructor.
                version = jo.optInt("version", version);
                lastUpdateTime = jo.optLong("lastUpdateTime", lastUpdateTime);
                httpBaseUrl = jo.optString("httpBaseUrl", httpBaseUrl);
                imageBaseUrl = jo.optString("imageBaseUrl", imageBaseUrl);

                ja = jo.getJSONArray("sections");
                if (ja != null) {
                    for (i = 0; i < ja.length(); i++) {
                        section = PuzzleSection.fromJson(ja.getJSONObject(i), true, true);
                        // Sections that fail the usage check are dropped from memory. Since
                        // saveList writes only sections, they are also missing from the next saved
                        // file.
                        if (section.isVisibleForUsage(usageCounter)) {
                            // These three calls run before the section is added, so every section
                            // in the list has had them applied.
                            section.applyUsageCount(usageCounter);
                            section.resolveDisplay();
                            section.resolvePaths();
                            sections.add(section);
                        }
                    }

                    //sort
                    sortSections();
                }
            }
        } catch (Exception e) {
            // Sections built before the failure stay in the list, unsorted if the error came
            // before the sort.
            AppUtils.logException(e);
        }
    }

    /**
     * The debug list is read unencrypted but saved encrypted, so later normal loads read it as the
     * persisted list.
     */
    private JSONObject loadDebugList() {
        JSONObject jo = null;
        try {
            jo = readListFile(debugListAsset, false);
            if (jo != null) {
                //replace the persisted list
                AppUtils.deleteRecursive(filePath);

                //encrypt and save the content
                String encPayload = AppUtils.encryptPayload("YOUR_LIST_ENCRYPTION_KEY", jo.toString());
                AppUtils.writeTextFile(filePath,encPayload);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            jo = null; //force default
        }

        return jo;
    }

    /**
     * The persisted file is deleted first, so if the default list cannot be read, no file is left
     * and null is returned.
     */
    private JSONObject loadDefaultList() {
        JSONObject jo = null;
        try {
            //just to be sure
            AppUtils.deleteRecursive(filePath);

            //read the list
            jo = readListFile(defaultListAsset, true);
            if (jo != null) {
                //now save the file
                String encPayload = AppUtils.encryptPayload("YOUR_LIST_ENCRYPTION_KEY", jo.toString());
                AppUtils.writeTextFile(filePath, encPayload);
            }
        } catch (Exception e) {
            jo = null;
            AppUtils.logException(e);
        }

        return jo;
    }

    /**
     * lastFetchTime is stamped before the request, so it changes even when the fetch fails. Only
     * the result arrives through the callback.
     */
    public void refresh(final UpdateCallback callback) {
        lastFetchTime = (new Date()).getTime();
        this.fetchRemote(getLastUpdateTime(), new ListFetchListener() {

            @Override
            public void onUpdate(HashMap updatedSections, long sectionLastUpdateTime, String httpBaseUrl, String imageBaseUrl, long serverTime) {
                // The stored time moves to the value fetchRemote picked. The list is saved after
                // the loop even when no section took an item.
                HashMap result = null;
                PuzzleSection section = null;
                ArrayList items = null;
                CatalogItem item = null;

                //updated our time stamp
                lastUpdateTime = sectionLastUpdateTime;
                //set the urls
                PuzzleListManager.this.httpBaseUrl = ((httpBaseUrl != null) && (httpBaseUrl.length() > 10)) ? httpBaseUrl : PuzzleListManager.this.httpBaseUrl;
                // A URL is accepted only when it is longer than 10 characters, so an empty or
                // short value keeps the old one.
                PuzzleListManager.this.imageBaseUrl = ((imageBaseUrl != null) && (imageBaseUrl.length() > 10)) ? imageBaseUrl : PuzzleListManager.this.imageBaseUrl;

                //go through the sections, looking for updated items
                result = new HashMap();
                // Sections dropped at load never receive updates. Items sent for them are ignored.
                for (Object os : sections) {
                    section = ((PuzzleSection) os);
                    //is there anything to update
                    if (updatedSections.containsKey(section.getUuid())) {
                        //these are the flagged items
                        items = (ArrayList) updatedSections.get(section.getUuid());
                        //these items are for this section, we want to replace them
                        for (Object jo : items) {
                            item = (CatalogItem) jo;
                            //replace them into the current section list
                            if (section.updateItem(0, item)) {
                                item.assignFreeSubItems();
                                //we know this section has changed
                                result.put(section.getUuid(), "UPDATED");
                            }
                        }
                    }
                }

                //all sections updated in memory, save the list now
                saveList();

                //update the listener
                if (callback != null)
                    callback.onComplete(true, serverTime, result);
            }

            @Override
            public void onNoUpdate(String httpBaseUrl, String imageBaseUrl, long serverTime) {
                // The list is saved only when a URL differs case-insensitively from the current
                // one. The same 10-character rule as onUpdate applies.
                if ((httpBaseUrl != null) && (imageBaseUrl != null)) {
                    //check if there has been a change
                    if (PuzzleListManager.this.httpBaseUrl.equalsIgnoreCase(httpBaseUrl) == false || PuzzleListManager.this.imageBaseUrl.equalsIgnoreCase(imageBaseUrl) == false) {
                        //we have a new baseurl update
                        //only take urls longer than 10 characters
                        PuzzleListManager.this.httpBaseUrl = httpBaseUrl.length() <= 10 ? PuzzleListManager.this.httpBaseUrl : httpBaseUrl;
                        PuzzleListManager.this.imageBaseUrl = imageBaseUrl.length() <= 10 ? PuzzleListManager.this.imageBaseUrl : imageBaseUrl;
                        saveList();
                    }
                }
                // successful is false here even though the request itself worked.
                if (callback != null)
                    callback.onComplete(false, serverTime, null);
            }

            @Override
            public void onError(Exception exception) {
                // A server time of -1 marks failure for the caller.
                if (callback != null)
                    callback.onComplete(false, -1, null);

                if (exception != null) {
                    AppUtils.logInfo("MainPuzzleList", exception.getMessage());
                }
            }
        });
    }

    /**
     * Clears cached paths on every item with this uuid in every section, not just the first match.
     */
    public void clearPuzzle(String uuid) {
        for (int k = 0; k < sections.size(); k++) {
            for (int i = 0; i < ((PuzzleSection) sections.get(k)).getItems().size(); i++) {
                if (((CatalogItem) ((PuzzleSection) sections.get(k)).getItems().get(i)).getUuid().equalsIgnoreCase(uuid)) {
                    ((CatalogItem) ((PuzzleSection) sections.get(k)).getItems().get(i)).clearCachedPaths();
                }
            }
        }
    }

    public String getHttpBaseUrl() {
        return httpBaseUrl;
    }

    public String getImageBaseUrl() {
        return imageBaseUrl;
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns the live sorted list, so changes by callers affect what saveList writes.
     */
    public ArrayList getSections() {
        return sections;
    }

    /**
     * Ignores null or empty input and updates only the first section with the uuid. It saves only
     * when persist is set and a section was found.
     */
    public void updateSectionItems(String sectionUuid, List items, boolean persist) {
        if (sectionUuid == null || items == null || items.size() <= 0 || sectionUuid.length() <= 0) {
            return;
        }

        boolean updated = false;
        PuzzleSection section = null;
        for (int i = 0; i < sections.size(); i++) {
            section = (PuzzleSection) sections.get(i);
            if (section != null && section.getUuid().equalsIgnoreCase(sectionUuid)) {
                section.setItems(items);
                updated = true;
                break;
            }
        }

        if (persist && updated) {
            saveList();
        }
    }

    /**
     * The flag is set only above the same usage threshold that mergeWithNewList checks, so the
     * report is acted on during a later load.
     */
    public void reportMissingSection() {
        //are we greater than 3, and we have a list problem, set this true
        int currentReports = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
        if (currentReports > 3) {
            SettingManager.getInstance(context).putSetting("hasReportedMissingSection", "true");
            AppUtils.logDebug("MainPuzzleList", "reportMissingSection");
        }
    }
}
