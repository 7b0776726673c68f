package puzzle.piece;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Compares the saved board and tray piece lists ({ids, locked, left, top, angle} entries, ids
 * joined by '|') with the pieces built for the puzzle, and repairs them: unknown and repeated ids
 * are dropped, positions are kept inside the board, angles are cleared without rotation, and built
 * pieces found in neither list go back to the tray.
 */
public class SanityChecker {

    public static class PieceList extends ArrayList<JSONObject> {
        public JSONArray toJsonArray() {
            return new JSONArray(this);
        }
    }

    /**
     * Insertion order is kept, so missing pieces return to the tray in built order.
     */
    private final Set<String> builtIds = new LinkedHashSet<>();
    private final JSONArray inventoryPieceList;
    private final JSONArray boardPieceList;
    private final PieceList inventoryPieces = new PieceList();
    private final PieceList boardPieces = new PieceList();

    public SanityChecker(ArrayList builtPieces, JSONArray inventoryPieceList, JSONArray boardPieceList) {
        // Each built piece's getIds() counts as one id. Saved entries are split on '|' and each
        // part is matched against these.
        for (Object piece : builtPieces)
            builtIds.add(((JigsawPiece) piece).getIds());
        // A null list counts as empty.
        this.inventoryPieceList = inventoryPieceList != null ? inventoryPieceList : new JSONArray();
        this.boardPieceList = boardPieceList != null ? boardPieceList : new JSONArray();
    }

    public boolean hasSavedData() {
        return inventoryPieceList.length() > 0 || boardPieceList.length() > 0;
    }

    /**
     * True when a saved id is unknown or repeated, or a built piece is missing from both lists.
     */
    public boolean isMismatch() {
        Set<String> seen = new LinkedHashSet<>();
        for (JSONArray list : new JSONArray[]{boardPieceList, inventoryPieceList}) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // A null entry counts as no ids. Empty parts are skipped, so "a||b" checks only a
                // and b.
                for (String id : (entry != null ? entry.optString("ids") : "").split("\\|")) {
                    if (id.length() > 0 && (!builtIds.contains(id) || !seen.add(id)))
                        return true;
                }
            }
        }
        // A built piece in neither list is also a mismatch.
        return !seen.containsAll(builtIds);
    }

    /**
     * Builds the repaired lists, board first so a piece saved on both sides stays on the board.
     * Returns false when the saved data holds no usable piece.
     */
    public boolean check(int width, int height, boolean rotation) {
        // One seen set for both lists, board first, so a repeated id is kept only where it first
        // appears.
        Set<String> seen = new LinkedHashSet<>();
        try {
            repair(boardPieceList, boardPieces, seen, width, height, rotation);
            repair(inventoryPieceList, inventoryPieces, seen, width, height, rotation);
            if (seen.isEmpty())
                return false;
            // Missing pieces are appended to the tray at 0,0, unlocked and unrotated.
            for (String id : builtIds) {
                if (!seen.contains(id))
                    inventoryPieces.add(new JSONObject().put("ids", id).put("locked", false)
                            .put("left", 0).put("top", 0).put("angle", 0));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void repair(JSONArray source, PieceList target, Set<String> seen, int width, int height, boolean rotation) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.optJSONObject(i);
            if (entry == null)
                continue;
            StringBuilder ids = new StringBuilder();
            for (String id : entry.optString("ids").split("\\|")) {
                // Example: with x unknown, "a|x|a" becomes "a". An entry left with no ids is
                // dropped.
                if (id.length() > 0 && builtIds.contains(id) && seen.add(id))
                    ids.append(ids.length() > 0 ? "|" : "").append(id);
            }
            if (ids.length() == 0)
                continue;
            // Positions are clamped to 0..width and 0..height: left -30 becomes 0, and 900 on an
            // 800-wide board becomes 800. Missing fields read as false or 0.
            target.add(new JSONObject().put("ids", ids.toString())
                    .put("locked", entry.optBoolean("locked"))
                    .put("left", Math.max(0, Math.min(entry.optInt("left"), width)))
                    .put("top", Math.max(0, Math.min(entry.optInt("top"), height)))
                    .put("angle", rotation ? entry.optInt("angle") : 0));
        }
    }

    public PieceList getInventoryPieces() {
        return inventoryPieces;
    }

    public PieceList getBoardPieces() {
        return boardPieces;
    }
}
