/*
 * Keeps the jigsaw pieces that are not yet on the board in a scrolling list, backed by a
 * PieceAdapter that splits them into a visible list and a hidden list. The edge-only filter and
 * the bounding-box filter move pieces between those two lists, and pieces arrive or leave through
 * drag handling, import and the take methods. The inventory is saved as JSON to a file whose path
 * comes from the metadata path, the rotating flag and the puzzle uuid, and it is restored from
 * that file. initWithOrientation must run before setPieces or restoreSavedPieces, because the
 * adapter is built from the drag container and callback stored there and the layout manager is
 * created there.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audio.SoundManager;
import app.config.AppUtils;
import app.config.PreBuildAssetHelper;
import puzzle.piece.JigsawPiece;
import tek.games.net.jigsawpuzzle.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceAdapter;
import tek.games.net.jigsawpuzzle.ui.components.PieceViewHolder;

/**
 * Pieces can arrive through two drag paths: platform DragEvents via onDrag, and the app's
 * DragContainer via onDrop. Both paths compute an insert position and, on a drop or an
 * unsuccessful end, call adapter.addItem.
 */
public class PuzzlePieceInventory extends RecyclerView  implements View.OnDragListener, DragContainer.DragTarget {

    /**
     * Created in initWithOrientation. Its first and last visible positions drive drop positions,
     * insert targets and takeFirstItem.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Null until setPieces runs and again after dispose. The count helpers return 0 while it is
     * null.
     */
    private PieceAdapter adapter;
    private DragContainer dragContainer;
    private PieceAdapter.PieceAdapterCallback itemListener;
    /**
     * Latches to true in isStateChanged or restoreSavedPieces. Only initWithOrientation clears it.
     */
    private boolean stateChanged = false;
    /**
     * Total of visible and hidden pieces when setPieces built the adapter. isStateChanged compares
     * the current total against it.
     */
    private int initialItemCount = 0;
    /**
     * Together with metaDataPath and puzzleUuid, this selects the saved-state file, so rotating
     * and non-rotating games keep separate inventories.
     */
    private boolean rotating = false;
    private boolean isTablet = false;
    private String metaDataPath = "";
    private String puzzleUuid = "";
    private String imagePath = "";
    /**
     * When set, a drag that ends without a successful drop hands the piece to this listener
     * instead of re-adding it to the list.
     */
    private OnItemDragEndListener dragEndListener;
    /**
     * BOTTOM gives a horizontal list and a background bitmap rotated 90 degrees. Every other value
     * gives a vertical list.
     */
    private AdPosition orientation = AdPosition.RIGHT;
    /**
     * Read by applyFilter. setFilterEnabled may set it for a single filter pass only.
     */
    boolean edgeOnlyFilter = false;
    /**
     * Compared directly with piece bounds, so it must use the same coordinate space as getBounds.
     * Null means no box filter.
     */
    Rect bitmapFilterBounds = null;
    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Looks up the shared SoundManager on each call and passes contentId through unchanged.
     */
    private void playSound(long contentId, String eventType){
        SoundManager sounds = SoundManager.getInstance(getContext());
        sounds.playEffect(eventType, contentId);
    }

    /**
     * Runs up to three passes: hide visible pieces that fail the filters, show hidden pieces that
     * pass a looser test, then top up the visible list when only a box filter is active.
     * keepBitmapFilter decides where re-shown pieces are inserted.
     */
    private void applyFilter(boolean keepBitmapFilter){

        // Does nothing when the inventory is empty or the adapter is not set yet. Each pass walks
        // its list from the end toward index 0.
        if(getAllItemsCount()>0){

            //hide un-related pieces
            for(int i=adapter.getVisibleItems().size()-1 ; i>=0 ; i--){
                JigsawPiece p = (JigsawPiece) adapter.getVisibleItems().get(i);
                boolean remove = true;
                // A piece stays visible only if it passes the edge rule and then either there is
                // no box or it passes the box test below. Otherwise remove stays true and the
                // piece is hidden.
                if(!edgeOnlyFilter || p.isEdge()) {

                    // Works on a copy so the inset below does not change the piece's own bounds.
                    Rect pieceBox = new Rect(p.getBounds());
                    if (bitmapFilterBounds != null) {
                        if (!p.isEdge()) {
                            // An inner piece is inset by a quarter on each side, so its middle
                            // half must fit inside the box. For example, bounds (0,0,80,80) become
                            // (20,20,60,60).
                            pieceBox.inset(pieceBox.width() / 4, pieceBox.height() / 4);
                            if (bitmapFilterBounds.contains(pieceBox)) {
                                remove = false;
                            }
                        } else {
                            // An edge piece only needs its center inside the box. This is looser
                            // than the test for inner pieces.
                            if (bitmapFilterBounds.contains(pieceBox.centerX(), pieceBox.centerY())) {
                                remove = false;
                            }
                        }

                    } else
                        remove = false;
                }
                if (remove) {
                    adapter.hideItem(i, true);
                }


            }

            // With keepBitmapFilter, the first re-shown piece goes near the top of the visible
            // window. Otherwise it goes at the last index of the visible list.
            int targetPosition = (keepBitmapFilter)?getVisibleTargetIndex():adapter.getItemCount() -1;
            //move related pieces
            for(int i=adapter.getHiddenItems().size()-1 ; i>=0 ; i--){
                JigsawPiece p = (JigsawPiece) adapter.getHiddenItems().get(i);
                boolean move = true;
                // A hidden piece is shown when it passes the edge rule and, if a box is set, has
                // its center inside the box. This applies to inner pieces as well, so pass two is
                // looser than pass one.
                if(edgeOnlyFilter && !p.isEdge()){
                    move = false;
                }
                if(move) {
                    Rect pieceBox = new Rect(p.getBounds());
                    if (bitmapFilterBounds != null) {
                        if (!bitmapFilterBounds.contains(pieceBox.centerX(), pieceBox.centerY())) {
                            move = false;
                        }
                    }
                }
                if (move) {
                    // After each insert, the next target is either random or the new last index.
                    // For example, with 5 visible items nextInt(4) gives an index from 0 to 3.
                    adapter.showHiddenItem(i, targetPosition, true);
                    if(adapter.getItemCount()>1)
                        targetPosition = (keepBitmapFilter)?new Random(System.nanoTime()).nextInt(adapter.getItemCount()-1):adapter.getItemCount() -1;

                }
            }

            //extend related pieces to maximum screen capacity
            int maxPieceToDisplay  = (isTablet)?16:10;
            // Top-up pass: runs only with a box filter and no edge filter, while fewer than 10
            // pieces are visible (16 on a tablet).
            if(bitmapFilterBounds!=null && !edgeOnlyFilter && getVisibleItemsCount()<maxPieceToDisplay) {
                int addCount = 0;
                // Top-up inserts start at the end of the list, whatever keepBitmapFilter is.
                targetPosition = adapter.getItemCount() - 1;
                for (int i = adapter.getHiddenItems().size() - 1; i >= 0; i--) {
                    JigsawPiece p = (JigsawPiece) adapter.getHiddenItems().get(i);
                    Rect pieceBox = new Rect(p.getBounds());
                    // Inset by a third on each side, so only the middle third must touch the box.
                    // For example, a 90-wide piece keeps a 30-wide middle.
                    pieceBox.inset(pieceBox.width() / 3, pieceBox.height() / 3);

                    if (bitmapFilterBounds.intersects(pieceBox.left, pieceBox.top, pieceBox.right, pieceBox.bottom)) {
                        adapter.showHiddenItem(i, targetPosition, true);
                        if(adapter.getItemCount()>1)
                            targetPosition = (keepBitmapFilter)?new Random(System.nanoTime()).nextInt(adapter.getItemCount()-1):adapter.getItemCount() -1;

                        addCount++;
                        // Stops as soon as the cap is reached, so the visible count ends at or
                        // below the cap unless it started above it.
                        if (getVisibleItemsCount() >= maxPieceToDisplay)
                            break;
                    }

                }
                AppUtils.logInfo("PuzzlePieceInventory", "expanding zoomFilter result by -> " + addCount + " to " + getVisibleItemsCount());
            }
        }

    }

    /**
     * Once the total piece count differs from initialItemCount, the flag stays true even if the
     * count later returns to the old value.
     */
    public boolean isStateChanged() {

        if (!stateChanged) {
            if (initialItemCount != getAllItemsCount())
                stateChanged = true;
        }

        return stateChanged;
    }


    /**
     * Same as initWithOrientation with RIGHT, which gives a vertical list.
     */
    public void init(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, boolean rotating, PieceAdapter.PieceAdapterCallback pAdapterCallback) {

        initWithOrientation(dragContainer,metaDataPath,imagePath,puzzleUuid,rotating,AdPosition.RIGHT, pAdapterCallback);

    }
    /**
     * Only stores configuration and builds the layout manager. No adapter exists until setPieces
     * or restoreSavedPieces runs. Resets stateChanged for the new game.
     */
    public void initWithOrientation(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, boolean rotating, AdPosition adOrientation, PieceAdapter.PieceAdapterCallback pAdapterCallback) {

        AppUtils.logInfo("PuzzlePieceInventory", "init");

        setHasFixedSize(true);
        this.dragContainer = dragContainer;
        this.metaDataPath = metaDataPath;
        this.imagePath = imagePath;
        this.puzzleUuid = puzzleUuid;
        stateChanged = false;
        this.rotating = rotating;
        this.itemListener = pAdapterCallback;
        isTablet = AppUtils.isTabletDevice(getContext());
        orientation = adOrientation;
        if(orientation == AdPosition.BOTTOM)
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        else
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        setLayoutManager(layoutManager);

    }

    /**
     * Returns {piece count, sum of countIds over the pieces}. For example, three pieces with
     * countIds 1, 2 and 1 give {3, 4}. setPieces runs even when there is no saved state or reading
     * it fails, so afterwards an adapter exists, possibly empty.
     */
    public int[] restoreSavedPieces(ArrayList resourcePuzzlePieces, Activity act){


        ArrayList<JigsawPiece> pieces = new ArrayList<>();

        if (hasSavedState()) {
            try {

                // Set before parsing, so a restored inventory is saved again even if the player
                // never touches it, and stays marked even when parsing fails.
                stateChanged = true;
                String jsonStr = AppUtils.readFileText(getStateHistoryFilePath());
                JSONObject stateJSONObj = new JSONObject(jsonStr);
                pieces = PreBuildAssetHelper.readPuzzlePieceListFromJSONArray(getContext(),stateJSONObj.getJSONArray("pieceList"),resourcePuzzlePieces, null);


            } catch (Exception e) {
                AppUtils.logException(e);
                pieces = new ArrayList<>();
            }
        }

        int itemCount = pieces.size();
        int connections = 0;

        for(JigsawPiece p: pieces)
            connections+=p.countIds();

        setPieces(pieces, act);

        return new int []{itemCount,connections};
    }

    /**
     * Writes only when pieces exist and the state changed. It returns true once the JSON is built,
     * including when the string is empty and nothing is written. An empty inventory with an
     * adapter deletes the file. After dispose, it neither writes nor deletes.
     */
    public boolean saveState(){


        if (getAllItemsCount() > 0 && isStateChanged()) {

            try {

                JSONObject stateJSON = new JSONObject();

                // itemCount counts both visible and hidden pieces. hasSavedStateFor reads this
                // value to decide whether a saved state exists.
                stateJSON.put("itemCount", getAllItemsCount());
                stateJSON.put("pieceList", PreBuildAssetHelper.toJsonArray(adapter.getAllItems()));
                stateJSON.put("cWidth", 0);
                stateJSON.put("cHeight",0);

                String stateStr = stateJSON.toString();
                if (stateStr != null) {
                    if(stateStr.length()>0)
                        AppUtils.writeTextFile(getStateHistoryFilePath(), stateStr);
                }
                return true;

            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        else if(adapter!=null && getAllItemsCount()==0) {
            AppUtils.logDebug("PuzzlePieceInventory", "saveCurrentState -> deleteSavedState");
            deleteSavedState();
        }
        return false;
    }
    /**
     * When userOrderDropDown is false, the edge flag is restored after the pass, so the filter
     * applies once without changing the stored mode. Only disabling from the drop-down passes true
     * to applyFilter, so that only re-shown pieces are scattered near the top.
     */
    public void setFilterEnabled(boolean enabled, boolean userOrderDropDown) {

        playSound(30, (userOrderDropDown) ?"puzzle_inventory_filter_manual": "puzzle_inventory_filter_box" );
        
        boolean previousEdgeOnly = edgeOnlyFilter;

        edgeOnlyFilter = enabled;
        applyFilter((!enabled && userOrderDropDown));

        if(!userOrderDropDown)
            edgeOnlyFilter = previousEdgeOnly;
    }

    /**
     * Builds a fresh adapter on every call, replacing any earlier one, and records the starting
     * count for isStateChanged. Off the main thread, the attach is posted through the activity.
     * With a null activity there, only the field is set.
     */
    public void setPieces(ArrayList pieces, Activity activity) {

        adapter = new PieceAdapter(pieces, getContext(), dragContainer, itemListener);
        initialItemCount = getAllItemsCount();
        setOnDragListener(this);

        if(isMainThread())
            setAdapter(adapter);
        else {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter(adapter);
                    }
                });
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    @Override
    public boolean onDrop(DragContainer.DragInfo dragInfo) {
        // The drag phase carries the action: 1 start, 2 move, 3 drop, 4 end (DragEvent codes).
        int action = dragInfo.getPhase();

        int position = getDropPosition(dragInfo);
        JigsawPiece item = dragInfo.getPiece();

        // The position is computed before this check. A missing piece or adapter makes the phase
        // unhandled.
        if (item == null || adapter == null)
            return false;

        // The first four phases fall through to one test that accepts the drag while a piece is
        // carried. No list change happens until a drop or an end.
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:

            case DragEvent.ACTION_DRAG_ENTERED:

            case DragEvent.ACTION_DRAG_EXITED:

            case DragEvent.ACTION_DRAG_LOCATION:
                if (dragInfo.getPiece() != null)
                    return true;
                break;

            case DragEvent.ACTION_DROP:
                AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                // The dropped piece is inserted at the hit-tested position, or at the fallback
                // from getDropPosition.
                adapter.addItem(position, item, false, false);
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                // An end phase that is not forced is an unsuccessful drop. The piece goes to
                // the no-owner listener if one is set, otherwise back into the list.
                if (!dragInfo.isForced()) {
                    if (dragEndListener != null)
                        dragEndListener.onItemDragEnd(position, item, false, false);
                    else
                        adapter.addItem(position, item, false, false);
                }
                return true;
        }
        return false;
    }



    /**
     * Only the start, location and drop phases hit-test the pointer. Other phases always use the
     * fallback. The check x+y > 0 rejects a pointer at the origin.
     */
    private int getDropPosition(DragContainer.DragInfo dragInfo) {

        int action = dragInfo.getPhase();
        int position = -1;
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DROP:
                View child = findChildViewUnder(dragInfo.getX(), dragInfo.getY());

                if (child != null && (dragInfo.getX() + dragInfo.getY()) > 0) {
                    position = getChildAdapterPosition(child);
                }
                break;
        }

        // Without a child under the pointer, the piece returns to its former inventory index if
        // that index is below the last position. Otherwise it goes one past the middle of the
        // range of visible positions.
        if (position == -1){
            JigsawPiece item = dragInfo.getPiece();
            if(item!=null && item.getInventoryIndex()>-1 && item.getInventoryIndex()<adapter.getItemCount()-1)
                return item.getInventoryIndex();
            else
                return (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2 + 1;
        }
        else
            return position;
    }


    /**
     * Does nothing before setPieces or after dispose.
     */
    public void addItem(int position, JigsawPiece item, boolean animate, boolean animateRemove) {
        if(adapter!=null)
            adapter.addItem(position, item, animate, animateRemove);
    }


    /**
     * A null or empty list plays no sound and adds nothing. The insert index is computed once,
     * before the loop, and every piece is added at that same index with animation.
     */
    public void importPieces(ArrayList pieces) {


        if (adapter != null && pieces != null && pieces.size() > 0) {

            playSound(50, "puzzle_inventory_import");


            int addIndex = getVisibleTargetIndex();

            for (Object piece : pieces) {
                adapter.addItem(addIndex, (JigsawPiece) piece,  true, true);
            }
        }
    }
    /**
     * Returns an insert index near the top of the list, never negative. A non-empty list gives at
     * least 1. For example, a first visible position of 7 with 5 visible gives 4 because 7 > 6.
     */
    private int getVisibleTargetIndex() {

        int capacity = 0;
        if(getVisibleItemsCount()>0)
            capacity = layoutManager.findFirstVisibleItemPosition();

        // A first visible position of 0 becomes 1, so with 5 visible items the insert lands just
        // under the top item. An empty list keeps 0.
        if( getVisibleItemsCount()>0 && capacity==0)
            capacity = 1;

        if(capacity>getVisibleItemsCount()+1)
            capacity = getVisibleItemsCount()-1;

        return (capacity<0)?0:capacity;
    }


    /**
     * Uses the fields set in initWithOrientation. Before that call, the path is built from empty
     * strings.
     */
    public boolean hasSavedState() {
        return hasSavedStateFor(getContext(), metaDataPath, rotating, puzzleUuid);
    }


    /**
     * Returns true only when the file exists, is non-empty, parses, and holds an itemCount above
     * 0. A missing key or bad JSON is logged and gives false.
     */
    public static boolean hasSavedStateFor(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {

        String path = getSavedStatePath(context, metaDataPath, rotating, puzzleUuid);

        String jsonStr = "";
        try {

            File f = new File(path);

            if (f.exists()) {
                jsonStr = AppUtils.readFileText(path);

                if (jsonStr!=null && jsonStr.length()>0) {
                    JSONObject stateJSONObj = new JSONObject(jsonStr);
                    int itemCount = stateJSONObj.getInt("itemCount");


                    if (itemCount > 0)
                        return true;
                }
            }
        } catch (Exception e) {
            AppUtils.logDebug("PuzzlePieceInventory","hasSavedState (static) -> "+jsonStr);
            AppUtils.logException(e);
        }

        return false;
    }
    /**
     * Static, so a saved inventory can be removed without an inventory view. It uses the same path
     * builder as the instance methods.
     */
    public static void deleteSavedStateFor(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {

        String path = getSavedStatePath(context, metaDataPath, rotating, puzzleUuid);
        AppUtils.deleteRecursive(path);

    }

    public void deleteSavedState(){

        AppUtils.deleteRecursive(getStateHistoryFilePath());

    }

    public int getAllInnerItemsCount() {
        return (adapter != null) ? adapter.getAllInnerItemsCount() : 0;
    }

    /**
     * The adapter's item count is the visible count. Hidden pieces are added to it, so filters
     * never change this total.
     */
    public int getAllItemsCount() {
        return (adapter != null) ? adapter.getItemCount() + adapter.getHiddenItems().size() : 0;
    }

    /**
     * Counts edge pieces in both the visible and hidden lists, so the result does not depend on
     * active filters.
     */
    public int getEdgeItemsCount() {

        int edgeCount = 0;
        if (adapter != null) {
            ArrayList visiblePieces = adapter.getVisibleItems();
            for (Object mPiece : visiblePieces) {
                if (((JigsawPiece) mPiece).isEdge())
                    edgeCount++;
            }
            ArrayList hiddenPieces = adapter.getHiddenItems();
            for (Object mPiece : hiddenPieces) {
                if (((JigsawPiece) mPiece).isEdge())
                    edgeCount++;
            }
        }

        return edgeCount;
    }
    public int getHiddenItemsCount() {
        return (adapter != null) ? adapter.getHiddenItems().size() : 0;
    }
    /**
     * Returns the stored pieceList as raw JSON without building pieces. It returns an empty array
     * when there is no saved state or reading fails.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState() {

        JSONArray array = new JSONArray();
        if (hasSavedState()) {
            try {

                String jsonStr = AppUtils.readFileText(getStateHistoryFilePath());
                JSONObject stateJSONObj = new JSONObject(jsonStr);
                return stateJSONObj.getJSONArray("pieceList");

            } catch (Exception e) {
                AppUtils.logException(e);
                return array;
            }
        }

        return array;
    }

    public int getVisibleItemsCount() {
        return (adapter != null) ? adapter.getItemCount() : 0;
    }

    /**
     * After this, counts return 0, addItem and importPieces do nothing, and saveState returns
     * false without touching the file.
     */
    public void dispose() {

        AppUtils.logInfo("PuzzlePieceInventory", "dispose");

        if (adapter != null) {
            adapter.dispose();
            adapter = null;
        }

    }
    /**
     * Removes the item at the first visible position. With removeFromList set, it first records the item's
     * on-screen location so the piece can appear to come from there.
     */
    public JigsawPiece takeFirstItem(boolean removeFromList) {

        if (getVisibleItemsCount() > 0) {
            // The layout position is used directly as an index into the visible list. The item is
            // removed whether or not removeFromList is set.
            int index = layoutManager.findFirstVisibleItemPosition();
            JigsawPiece piece = (JigsawPiece) adapter.getVisibleItems().get(index);
            if(removeFromList) {

                int itemPos[] = getItemScreenLocation(index);
                if (itemPos != null) {
                    piece.setScreenX(itemPos[0]);
                    piece.setScreenY(itemPos[1]);
                }

            }
            adapter.removeItem(index, true);
            return piece;
        }
        return null;
    }
    /**
     * Walks backward and inserts each piece at the front, so the result keeps list order. For
     * example, [a,b,c] is removed as c, b, a and returned as [a,b,c]. Hidden pieces stay in the
     * inventory.
     */
    public ArrayList takeAllItems() {

        ArrayList pieces = new ArrayList();
        if (getVisibleItemsCount() > 0) {

            for(int i=getVisibleItemsCount()-1 ; i>=0 ; i--){
                JigsawPiece piece = (JigsawPiece) adapter.getVisibleItems().get(i);
                pieces.add(0,piece);
                adapter.removeItem( i, true);
            }

        }
        return pieces;
    }

    /**
     * Returns window coordinates of the item's view, or null when no view is found or an error is
     * logged.
     */
    private int[] getItemScreenLocation(int showIndex){

        try{
            if (layoutManager != null) {
                int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                // Clamps to the completely visible range so findViewByPosition gets a laid-out position. Negative
                // window coordinates give null.
                if (showIndex < firstVisiblePosition) {
                    showIndex = firstVisiblePosition;
                } else if (showIndex > lastVisibleIndex) {
                    showIndex = lastVisibleIndex;
                }

                View item = layoutManager.findViewByPosition(showIndex);
                if (item != null) {
                    int itemPos[] = new int[2];
                    item.getLocationInWindow(itemPos);

                    if (itemPos[0] >= 0 && itemPos[1] >= 0) {
                        return new int[]{itemPos[0], itemPos[1]};
                    }
                }
            }

        }catch (Exception e){
            AppUtils.logException(e);
        }
        return null;
    }
    /**
     * Compares getIds with filename, ignoring case. The scan runs from the end, so the match with
     * the highest index is taken. Returns null when nothing matches.
     */
    public JigsawPiece takeItemByName(String filename, boolean removeFromList) {

        if (getVisibleItemsCount() > 0) {
            for(int i=getVisibleItemsCount()-1 ; i>=0 ; i--){
                JigsawPiece m = (JigsawPiece) adapter.getVisibleItems().get(i);
                if (m.getIds().equalsIgnoreCase(filename)) {
                    JigsawPiece piece = (JigsawPiece) adapter.getVisibleItems().get(i);
                    if(removeFromList) {
                        int itemPos[] = getItemScreenLocation(i);
                        if (itemPos != null) {
                            piece.setScreenX(itemPos[0]);
                            piece.setScreenY(itemPos[1]);
                        }
                    }
                    adapter.removeItem(i, true);
                    return piece;
                }
            }

        }
        return null;
    }

    /**
     * Returns at the first edge piece found, checking visible pieces before hidden ones.
     */
    public boolean hasEdgePieces() {

        if (adapter != null) {

            ArrayList visiblePieces = adapter.getVisibleItems();
            for (Object mPiece : visiblePieces) {
                if (((JigsawPiece) mPiece).isEdge())
                    return true;
            }

            ArrayList hiddenPieces = adapter.getHiddenItems();
            for (Object mPiece : hiddenPieces) {
                if (((JigsawPiece) mPiece).isEdge())
                    return true;
            }
        }

        return false;

    }
    /**
     * Platform drag path, registered on this view in setPieces. It mirrors onDrop but reads the
     * piece from the event's local state.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {

        final int action = event.getAction();
        final int position = getDragPosition(v, event);
        // Resolved before the switch so that DRAG_ENDED, which ignores local state, can still use
        // the piece remembered from earlier events.
        JigsawPiece item = resolveDragItem(event);

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_LOCATION:
                // Accepts the drag only when the local state is a JigsawPiece, so other drags are
                // not taken in.
                if (event.getLocalState() instanceof JigsawPiece) {
                    return true;
                }
                break;
            case DragEvent.ACTION_DROP:
                AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                adapter.addItem(position, item, false, false);
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                // getResult is false when no view handled the drop. The piece then goes to the
                // no-owner listener or back into the list.
                if (!event.getResult()) {
                    if (dragEndListener != null)
                        dragEndListener.onItemDragEnd(position, item, false, false);
                    else
                        adapter.addItem(position, item, false, false);
                }
                return true;
        }

        return false;
    }
    /**
     * Hit-tests in this view's coordinates. Returns null when no child is under the point, the
     * holder is not a PieceViewHolder, or an error is logged.
     */
    public PieceViewHolder getPieceViewHolderAt(float x, float y) {

        try {
            View childView = findChildViewUnder(x, y);
            if (childView != null) {
                int position = getChildAdapterPosition(childView);
                RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
                if (viewHolder != null && viewHolder instanceof PieceViewHolder)
                    return (PieceViewHolder) viewHolder;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return null;
    }
    /**
     * Same position rules as getDropPosition, but it hit-tests the view passed to the listener and
     * falls back through resolveDragItem.
     */
    private int getDragPosition(View v, DragEvent event) {
        int action = event.getAction();
        int position = -1;
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DROP:
                @SuppressWarnings("ConstantConditions") RecyclerView rv = (RecyclerView) v;
                View child = rv.findChildViewUnder(event.getX(), event.getY());
                if (child != null && (event.getX() + event.getY()) > 0) {
                    position = rv.getChildAdapterPosition(child);
                }
                break;
        }

        if (position == -1){
            JigsawPiece item = resolveDragItem(event);
            if(item!=null && item.getInventoryIndex()>-1 && item.getInventoryIndex()<adapter.getItemCount()-1)
                return item.getInventoryIndex();
            else
                return (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2 + 1;
        }
        else
            return position;
    }

    /**
     * Last piece seen in a non-ended drag event. It supplies the piece for DRAG_ENDED.
     */
    JigsawPiece lastDragItem;
    private JigsawPiece resolveDragItem(DragEvent event){

        // For DRAG_ENDED, local state is not read. If no piece was seen earlier, the result is
        // null.
        JigsawPiece item = (event.getAction() != DragEvent.ACTION_DRAG_ENDED) ? (JigsawPiece) event.getLocalState() : null;
        if(item==null){
            return lastDragItem;
        }
        else{
            lastDragItem = item;
            return item;
        }
    }

    /**
     * A null rect clears the box filter and plays a sound. applyFilter(false) appends any re-shown
     * pieces at the end of the list.
     */
    public void setBoundingBoxInventoryFilter(Rect imageBounds) {

        if(imageBounds==null){
            playSound(25, "puzzle_inventory_filter_box");
        }
        bitmapFilterBounds = imageBounds;

        applyFilter(false);
    }

    /**
     * Writes the given array straight into the saved file and keeps the other keys from the
     * existing state. The adapter and the shown pieces are not changed. A null array does nothing.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray jsonArray){
        if(jsonArray!=null)
        {
            try {
                JSONObject stateJSON = this.getSavedStateJSONObject();
                stateJSON.put("itemCount", jsonArray.length());
                stateJSON.put("pieceList", jsonArray);

                String stateStr = stateJSON.toString();
                if (stateStr != null) {
                    if(stateStr.length()>0)
                        AppUtils.writeTextFile(getStateHistoryFilePath(), stateStr);

                }


            } catch (Exception e) {
                AppUtils.logException(e);
            }

        }
    }


    /**
     * Both calls in this view pass false for goToEnd and pushEnabled.
     */
    public interface OnItemDragEndListener {
        void onItemDragEnd(int position, JigsawPiece item, boolean goToEnd, boolean pushEnabled);
    }

    /**
     * The bitmap is sampled to fit the inventory width and the screen height minus the side
     * padding on both sides. Any error is logged and the background stays unchanged.
     */
    public void setInventoryBackgroundImage(String backgroundImagePath){

        try {
            int[] screenSize = AppUtils.getScreenDimensions(getContext(), true);
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    R.styleable.puzzle_play);
            int padding = (int) a.getDimension(R.styleable.puzzle_play_ppSidePadding, 0);

            a = getContext().getTheme().obtainStyledAttributes(
                    R.styleable.puzzle_play);
            int inventoryWidth = (int) a.getDimension(R.styleable.puzzle_play_ppInventoryWidth, 0);

            int targetHeight = (screenSize[1]-(padding*2));

            int[] imageDimension = AppUtils.getSampledSize(getContext(), backgroundImagePath, inventoryWidth, targetHeight);

            int sampleSize = imageDimension[0];
            // Low memory at least quadruples a sample size below 8 and raises it to 8 or more: 1
            // gives 8 and 2 gives 8. Mid memory doubles a size below 4 with a floor of 4: 1 gives
            // 4 and 3 gives 6.
            if(AppUtils.isLowMemory()){
                if(sampleSize<8){
                    sampleSize = (sampleSize*4);
                    sampleSize = Math.max(sampleSize, 8);
                }
            }
            else if(AppUtils.isMidMemory()){
                if(sampleSize<4){
                    sampleSize = (sampleSize*2);
                    sampleSize = Math.max(sampleSize, 4);
                }
            }

            //now read actual image
            Bitmap bm = (orientation == AdPosition.BOTTOM)?AppUtils.rotateBitmap(AppUtils.loadBitmap(getContext(), backgroundImagePath, sampleSize, Bitmap.Config.ARGB_8888),90):AppUtils.loadBitmap(getContext(), backgroundImagePath, sampleSize, Bitmap.Config.ARGB_8888);

            // For BOTTOM orientation, the loaded bitmap was rotated 90 degrees to match the
            // horizontal list.
            BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
            setBackground(bd);

        }catch (Exception e){
            AppUtils.logDebug("PuzzlePieceInventory","setInventoryBackgroundImage -> "+e.getMessage());
        }
    }


    public void setOnItemDragEndWithNoOwnerListener(OnItemDragEndListener dragEndListener) {
        this.dragEndListener = dragEndListener;
    }

    public boolean hasBoundingBoxFilter() {
        return (bitmapFilterBounds != null);
    }

    /**
     * Reports only the edge-only flag. Use hasBoundingBoxFilter for the box filter.
     */
    public boolean isFilterActive() {
        return edgeOnlyFilter;
    }

    /**
     * Returns false before setPieces and after dispose.
     */
    public boolean containsPiece(JigsawPiece p) {

        return (adapter!=null)?adapter.containsItem(p,false):false;
    }

    /**
     * Only the first true flag is applied, in the order fully, partial (middle half inside, as in
     * applyFilter), center, intersect. With every flag false, the result is false. Visible pieces
     * are checked before hidden ones.
     */
    public boolean isAnyPieceInRect(Rect worldRect, boolean fullyInsideTest, boolean partialInsideTest, boolean centerInsideTest, boolean intersectTest) {

        if(getAllItemsCount()>0 && worldRect!=null){

            ArrayList poolPieces = adapter.getVisibleItems();

            for (Object piece1 : poolPieces) {
                JigsawPiece piece = (JigsawPiece) piece1;

                Rect pieceBounds = new Rect(piece.getBounds());

                if(fullyInsideTest){
                    if(worldRect.contains(pieceBounds))
                        return true;
                }else if(partialInsideTest){
                    pieceBounds.inset(pieceBounds.width() / 4, pieceBounds.height() / 4);
                    if(worldRect.contains(pieceBounds))
                        return true;
                }else if(centerInsideTest){
                    if (worldRect.contains(pieceBounds.centerX(), pieceBounds.centerY()))
                        return true;
                }
                else if(intersectTest){
                    if( worldRect.intersects(pieceBounds.left,pieceBounds.top,pieceBounds.right,pieceBounds.bottom))
                        return true;

                }
            }


            ArrayList hiddenPieces = adapter.getHiddenItems();

            for (Object piece1 : hiddenPieces) {
                JigsawPiece piece = (JigsawPiece) piece1;

                Rect pieceBounds = new Rect(piece.getBounds());

                if(fullyInsideTest){
                    if(worldRect.contains(pieceBounds))
                        return true;
                }else if(partialInsideTest){
                    pieceBounds.inset(pieceBounds.width() / 4, pieceBounds.height() / 4);
                    if(worldRect.contains(pieceBounds))
                        return true;
                }else if(centerInsideTest){
                    if (worldRect.contains(pieceBounds.centerX(), pieceBounds.centerY()))
                        return true;
                }
                else if(intersectTest){
                    if( worldRect.intersects(pieceBounds.left,pieceBounds.top,pieceBounds.right,pieceBounds.bottom))
                        return true;

                }
            }
        }

        return false;
    }

    /**
     * Covariant override, so callers get the PieceAdapter type. Returns null before setPieces.
     */
    @Override
    public PieceAdapter getAdapter(){
        return adapter;
    }

    private String getStateHistoryFilePath(){

        return getSavedStatePath(getContext(),metaDataPath,rotating, puzzleUuid);

    }

    /**
     * Slashes and dots become underscores so each part forms a single directory name. For example,
     * metaDataPath "a/b.json" gives <historyDir>/a_b_json/rotating/<uuid>/puzzleInventory.tmp.
     */
    private static String getSavedStatePath(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
        String path = AppUtils.getPuzzleHistoryDir(context)+"/"+metaDataPath.replace("/","_").replace(".","_")+"/"+((rotating)?"rotating":"noneRotating")+"/"+puzzleUuid.replace("/","_").replace(".","_")+"/puzzleInventory.tmp";
        return path;
    }

    /**
     * Returns the saved JSON if present, otherwise a skeleton with zero itemCount, an empty
     * pieceList and zero sizes. On any error it returns an empty object with no keys.
     */
    private JSONObject getSavedStateJSONObject(){

        JSONObject stateJSON = new JSONObject();
        try{
            if(hasSavedState()) {
                String jsonStr = AppUtils.readFileText(getStateHistoryFilePath());
                stateJSON = new JSONObject(jsonStr);

            }else {
                stateJSON.put("itemCount", 0);
                stateJSON.put("pieceList", new JSONArray());
                stateJSON.put("cWidth", 0);
                stateJSON.put("cHeight", 0);

            }
        }catch (Exception e){
            AppUtils.logDebug("PuzzlePieceInventory","Error in getSavedStateJSONObject");
            stateJSON = new JSONObject();
        }

        return stateJSON;

    }
}
