/*
 * Connects the end of a piece's placement animation to the board. When the animation finishes, it
 * posts a PieceSettleTask on the board view 50 ms later. That task reads the board, the animated
 * piece and the optional callback held here.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

import puzzle.piece.JigsawPiece;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class PieceAnimationListener implements Animation.AnimationListener {

    final PuzzleBoardView boardView;

    final JigsawPiece piece;

    final ResultCallback callback;

    PieceAnimationListener(PuzzleBoardView boardView, JigsawPiece piece, ResultCallback callback) {
        this.boardView = boardView;
        this.piece = piece;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        boardView.postDelayed(new PieceSettleTask(this), 50);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
