package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import puzzle.piece.JigsawPiece;

public class PieceViewHolder extends RecyclerView.ViewHolder {

    public JigsawPiece piece;
    private PieceAdapter adapter;

    public PieceViewHolder(View itemView, PieceAdapter adapter) {
        super(itemView);

        this.adapter = adapter;
    }

    /**
     * A piece without a bitmap clears the image, so a recycled row shows no earlier piece.
     */
    public void bind(JigsawPiece piece) {
        this.piece = piece;
        ((ImageView) itemView).setImageBitmap(piece.hasBitmap() ? piece.getBitmap() : null);
    }

    /**
     * A swipe from the tray towards the board starts dragging this piece. The tray sits on the
     * left in the left-handed layout.
     */
    public void onSwipe(View view, boolean leftHanded, int direction) {
        adapter.startDrag(this, leftHanded ? AdPosition.LEFT : AdPosition.RIGHT);
    }
}
