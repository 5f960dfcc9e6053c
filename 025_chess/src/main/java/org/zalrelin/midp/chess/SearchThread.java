/*
 * Runs a chess move search on its own thread. findBestMove copies the board and rates each legal
 * root move with search, a negamax alpha-beta search over legal moves up to searchDepth plies.
 * Past that depth, deepSearch follows only moves that scoreMoves rates at 50 or more, plus a 0
 * entry, up to EVAL_PLY. After that, quiescence compares the static evaluate score with recaptures
 * on the last destination square. Every level applies and undoes moves on the shared copy current,
 * so each applyMove needs a matching undoMove.
 */
package org.zalrelin.midp.chess;

class SearchThread extends Thread {
	private int searchDepth = 1; // Default search depth
	static final int EVAL_PLY = 6; 
	static final int MATE_SCORE = 65534;
	static final int INF = 65535;
	static final int WIN_SCORE = 65536;
	
	ChessBoard board;
	ChessBoard current;
	ChessCanvas listener;
	
	/**
	 * Shared by all instances and built once; indexed by square of the 144-entry board.
	 */
	static int[] bonusTable;
	int nodeCount;
	boolean stopped;
	Boolean lock = new Boolean(true);

	SearchThread(ChessBoard board, ChessCanvas listener, int depth) {
		searchDepth = depth;
		initTables();
		this.board = board;
		this.listener = listener;
		stopped = false;
	}

	static void initTables() {
		if (bonusTable != null)
			return;
		bonusTable = new int[144];

		// Example: i = 50 gives 100 + (48 / 12) * 5 = 120; the loops below then overwrite two
		// whole rows, and four single squares are set to 180.
		for (int i = 0; i < 144; i++)
			bonusTable[i] = 100 + (((i - 2) / 12) * 5);

		for (int i = 0; i < 12; i++) {
			bonusTable[96 + i] = 240;
			bonusTable[84 + i] = 160;
		}

		bonusTable[65] = 180;
		bonusTable[66] = 180;
		bonusTable[77] = 180;
		bonusTable[78] = 180;
	}

	public void run() {
		findBestMove();
	}

	/**
	 * stopped makes every search level return 0, and entering lock blocks until findBestMove has
	 * left its synchronized block.
	 */
	void requestStop() {
		stopped = true;
		synchronized (lock) {
			// waits until a running search has released the lock
		}
	}

	void findBestMove() {
		nodeCount = 0;
		// Searching a copy leaves the caller's board untouched while moves are applied and undone.
		current = new ChessBoard(board);

		int[] moves = current.getLegalMoves();
		int bestScore = -INF;
		int bestIndex = -1;

		long startTime = System.currentTimeMillis();

		synchronized (lock) {
			for (int i = 1; i <= moves[0]; i++) {
				current.applyMove(moves[i]);
				// beta is -bestScore, so a later move only has to prove it beats the best so far.
				int score = -search(-INF, -bestScore, 1);
				current.undoMove();

				// bestIndex == -1 keeps the first move even when it scores below -INF, such as
				// -WIN_SCORE (-65536).
				if (score > bestScore || bestIndex == -1) {
					bestScore = score;
					bestIndex = i;
				}
			}
			// A stopped search, or one with no legal moves, reports nothing to the listener.
			if (stopped || bestIndex == -1) {
				return;
			}
		}

		long endTime = System.currentTimeMillis();
		// Pads the reply to at least one second: a 300 ms search sleeps 700 ms.
		if (endTime - startTime < 1000) {
			try {
				Thread.sleep(1000 - (endTime - startTime));
			} catch (Exception e) {
			}
		}

		listener.onSearchResult(moves[bestIndex]);
	}

	void swap(int[] a, int[] b, int ap, int bp) {
		int t = a[ap];
		a[ap] = a[bp];
		a[bp] = t;

		t = b[ap];
		b[ap] = b[bp];
		b[bp] = t;
	}

	void sort(int[] moves, int[] scores) {
		quickSort(moves, scores, 1, moves[0]);
	}

	void quickSort(int[] moves, int[] scores, int p, int q) {
		int r;
		if (p < q) {
			r = partition(moves, scores, p, q);
			quickSort(moves, scores, p, r);
			quickSort(moves, scores, r + 1, q);
		}
	}

	/**
	 * Hoare partition ordering scores from high to low; moves are swapped alongside so the
	 * best-rated moves are tried first.
	 */
	int partition(int[] moves, int[] scores, int p, int q) {
		int x = scores[p];
		int i = p - 1;
		int j = q + 1;

		while (true) {
			for (j--; scores[j] < x; j--)
				;
			for (i++; scores[i] > x; i++)
				;
			if (i < j)
				swap(moves, scores, i, j);
			else {
				return j;
			}
		}
	}

	int[] scoreMoves(int[] moves) {
		int[] scores = new int[moves[0] + 1];
		scores[0] = moves[0];
		for (int i = 1; i <= moves[0]; i++) {
			if (moves[i] == 0) {
				scores[i] = 0;
				continue;
			}

			// Kind 0 scores the piece on the destination, so a move to an empty square scores 0
			// through pieceValue.
			int kind = ChessBoard.moveKind(moves[i]);
			if (kind == 0) {
				scores[i] = pieceValue(current.pieceType(ChessBoard
						.moveTo(moves[i])));
			} else if (kind == ChessBoard.EN_PASSANT) {
				scores[i] = 110;
			} else if (kind == ChessBoard.CASTLE_KING_SIDE) {
				scores[i] = 20;
			} else if (kind == ChessBoard.CASTLE_QUEEN_SIDE) {
				scores[i] = 16;
			} else {
				// Any other kind is scored as if the kind number were a piece type.
				scores[i] = pieceValue(kind);
			}
		}

		return scores;
	}

	int[] generateOrderedMoves() {
		int[] moves = current.getLegalMoves();
		int[] scores = scoreMoves(moves);
		sort(moves, scores);

		return moves;
	}

	int search(int alpha, int beta, int ply) {
		if (stopped) {
			return 0;
		}
		if (ply >= searchDepth) {
			return deepSearch(alpha, beta, ply);
		}
		nodeCount++;

		int[] moves = generateOrderedMoves();

		// An empty move list scores -MATE_SCORE when the side to move has its king attacked,
		// otherwise 0.
		if (moves[0] == 0) {
			if (current.isKingAttacked(current.sideToMove())) {
				return -MATE_SCORE;
			}
			return 0; // Stalemate
		}

		for (int i = 1; i <= moves[0]; i++) {
			current.applyMove(moves[i]);
			int score = -search(-beta, -alpha, ply + 1);
			current.undoMove();

			// Cutoff needs a score strictly above beta; equal scores only raise alpha.
			if (score > beta) {
				return score;
			} else if (score > alpha) {
				alpha = score;
			}
		}

		return alpha;
	}

	int[] generateCandidates() {
		int[] moves = current.generateMoves();
		int[] scores = scoreMoves(moves);

		// index k is checked again after a removal
		for (int k = 1; k <= moves[0];) {
			// Threshold 50 drops moves scored 0 and both castles (20, 16) but keeps en passant
			// (110) and any capture of a pawn (105) or better.
			if (scores[k] < 50) {
				ChessBoard.removeMove(moves, k);
				ChessBoard.removeMove(scores, k);
			} else {
				k++;
			}
		}

		// Added after filtering so it survives, and the loop always has at least one entry.
		ChessBoard.addMove(moves, 0);

		return moves;
	}

	int deepSearch(int alpha, int beta, int ply) {
		if (stopped) {
			return 0;
		}

		nodeCount++;

		// With searchDepth at or above EVAL_PLY, search arrives here at that ply and this goes
		// straight to quiescence.
		if (ply >= EVAL_PLY) {
			return quiescence(alpha, beta);
		}

		int[] moves = generateCandidates();

		for (int i = 1; i <= moves[0]; i++) {

			current.applyMove(moves[i]);
			int score = -deepSearch(-beta, -alpha, ply + 1);
			current.undoMove();

			if (score > beta) {
				return score;
			} else if (score > alpha) {
				alpha = score;
			}

		}

		return alpha;
	}

	int pieceValue(int piece) {
		switch (piece) {
		case -1:
			return 0;
		case ChessBoard.PAWN:
			return 105;
		case ChessBoard.ROOK:
			return 500;
		case ChessBoard.KNIGHT:
			return 300;
		case ChessBoard.BISHOP:
			return 320;
		case ChessBoard.QUEEN:
			return 900;
		case ChessBoard.KING:
			return 3200;
		}

		return 0;
	}

	int quiescence(int alpha, int beta) {
		if (stopped) {
			return 0;
		}

		// Reaching a position where the opponent's king is attacked ends the line with WIN_SCORE,
		// which is above INF.
		if (current.isOpponentKingAttacked()) {
			return WIN_SCORE;
		}

		// At least one move, the root move, is always in the history by now.
		int lastTo = ChessBoard.moveTo(current.getMoveHistory(current.ply - 1));

		// The side to move may stop here with the static score instead of recapturing.
		int stand = evaluate();
		if (stand > beta) {
			return stand;
		} else if (stand > alpha) {
			alpha = stand;
		}

		if (current.isAttacked(lastTo, current.sideToMove())) {

			// only consider capturing last piece moved

			int[] moves = recaptureMoves();

			for (int i = 1; i <= moves[0]; i++) {
				current.applyMove(moves[i]);
				int val = -quiescence(-beta, -alpha);
				current.undoMove();

				if (val > beta) {
					return val;
				} else if (val > alpha) {
					alpha = val;
				}
			}

		}

		return alpha;
	}

	int[] recaptureMoves() {
		int[] moves = current.generateMoves();
		int toSquare = ChessBoard.moveTo(current.getMoveHistory(current.ply - 1));

		// index k is checked again after a removal
		for (int k = 1; k <= moves[0];) {
			if (ChessBoard.moveTo(moves[k]) != toSquare) {
				ChessBoard.removeMove(moves, k);
			} else {
				k++;
			}
		}
		// Null move
		ChessBoard.addMove(moves, 0);

		return moves;
	}

	int evaluate() {
		int[] score = new int[2];

		// Rows start at 24 and step by 12 to 108; columns 2 to 9, so only squares 26 to 117 are
		// scanned.
		for (int sq = 24; sq < 120; sq += 12) {
			for (int i = 2; i < 10; i++) {
				int offset = sq + i;
				int color = current.pieceColor(offset);
				if (color == -1)
					continue;
				int type = current.pieceType(offset);

				switch (type) {
				case ChessBoard.PAWN:
					if (color == 0) {
						score[color] += bonusTable[offset];
					} else {
						// The mirror 144 - offset gives the other colour the same table: offset 38
						// reads entry 106, which is 240.
						score[color] += bonusTable[144 - offset];
					}

					// doubled pawn penalty
					if (current.board[offset + 12] == (ChessBoard.PAWN + color))
						score[color] -= 20;
					break;
				case ChessBoard.ROOK:
					score[color] += 500;
					break;
				case ChessBoard.KNIGHT:
					// These values differ from pieceValue (knight 280 vs 300, bishop 300 vs 320);
					// pieceValue serves only ordering and filtering.
					score[color] += 280;
					break;
				case ChessBoard.BISHOP:
					score[color] += 300;
					break;
				case ChessBoard.QUEEN:
					score[color] += 900;
					break;
				case ChessBoard.KING:
					score[color] += 3200;
					break;
				}
			}
		}

		int eval = score[0] - score[1];
		int turn = current.sideToMove();

		// Returned from the side to move's view, as negamax requires.
		if (turn == 0)
			return eval;
		return -eval;
	}
}
