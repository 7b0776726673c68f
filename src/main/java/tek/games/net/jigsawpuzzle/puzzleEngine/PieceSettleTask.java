/*
 * Runs after a piece's placement animation and asks the board to join the piece with its
 * neighbours. On a join it stamps the last move time, plays the placement acknowledgement, and
 * checks for completion or else notifies a plain placement; it then redraws and reports true.
 * Without a join it only redraws and reports false. The callback may be null.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import java.util.Date;

import puzzle.piece.JigsawPiece;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class PieceSettleTask implements Runnable {

    final PieceAnimationListener listener;

    PieceSettleTask(PieceAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        JigsawPiece joinedPieces = listener.boardView.joinWithNeighbours(listener.piece);

        if (joinedPieces != null) {

            listener.boardView.lastMoveTime = new Date().getTime();
            listener.boardView.acknowledgeCorrectPlacement(joinedPieces, listener.piece);

            if (!listener.boardView.tryCompletePuzzle(listener.piece))
                listener.boardView.notifyPiecePlaced(listener.piece);

            listener.boardView.invalidate();

            ResultCallback callback = listener.callback;
            if (callback != null)
                callback.onResult(true);

        } else {

            listener.boardView.invalidate();

            ResultCallback callback = listener.callback;
            if (callback != null)
                callback.onResult(false);

        }

    }

}
