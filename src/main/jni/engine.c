// libchessfree-engine: the chess rules, one game with its history and clocks, threat marks, a
// search on its own copy of the position, and PGN export, behind ChessGridView's eng_* natives.
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

// piece codes as in ChessGridView: type*2 + colour
#define KPawn 0
#define KKnight 2
#define KBishop 4
#define KRook 6
#define KQueen 8
#define KKing 10
#define KEmpty 16
#define KEdge 32
#define KResign 34

// game results as in ChessGridView
#define EGameContinues 0
#define EGameWhiteWin 2
#define EGameBlackWin 3
#define EGameWhiteWinOnTime 6
#define EGameBlackWinOnTime 7
#define EGameWhiteResigned 8
#define EGameBlackResigned 9
#define EGameDrawNoEnoughPieces 10
#define EGameDraw50Move 11
#define EGameDrawRepeat 12
#define EGameStaleMateDraw 13

#define KMaxHistory 1200	// ChessGridView saves at most 1200 entries
#define KMaxMoves 256
#define KMate 30000
#define KInfinity 32000

typedef struct
{
	unsigned char b[120];	// square id = row*10 + column; squares off the board hold KEdge
	unsigned char side;		// colour to move
	unsigned char castle;	// 1 white h-side, 2 white a-side, 4 black h-side, 8 black a-side
	unsigned char ep;		// square a pawn may take en passant on, 0 none
	unsigned char half;		// plies since the last capture or pawn move
	unsigned char king[2];
	unsigned char resigned;	// 1 + colour of the side that resigned, 0 none
} Pos;

typedef struct
{
	unsigned char from, to, pc, res, kind, cap;	// kind: 0 plain, 1 capture, 2 en passant, 3 castling, 4 promotion
	short score;									// for move ordering
} Move;

// knight and bishop count alike, so neither is "cheaper" when threats are marked
static const int kValue[6] = { 100, 320, 320, 500, 900, 20000 };
static const int kStep[8] = { 1, -1, 10, -10, 9, 11, -9, -11 };	// rook directions, then bishop
static const int kJump[8] = { 8, 12, 19, 21, -8, -12, -19, -21 };
static const int kNone[9] = { -1, -1, 0, 0, 0, KEmpty, 0, 0, 0 };

// the game: the position before each history entry, and the one after the last
static Pos mGame[KMaxHistory + 1];
static int mHistory[KMaxHistory][9];
static int mCurrent, mTotal;
static int mClock[2], mIncrement[2], mTimeIntoMove[2];
static unsigned char mThreat[120];
static int mLegal[KMaxMoves][9], mLegalCount;
static int mModified[9];

// the search: its own position; mBest and the copy are taken under mLock, as the UI thread reads
// the best move and changes the game while the worker thread searches
static pthread_mutex_t mLock = PTHREAD_MUTEX_INITIALIZER;
static atomic_int mAbandon;
static int mBest[9];
static Pos mRootPos;
static Move mRoot[KMaxMoves];
static int mRootCount, mDepth, mMaxDepth, mNoise, mQuiesce, mDone;
static int mKiller[64][2];
static unsigned int mRandom;

// castling rights lost when a move leaves or lands on aSq
static int rightsAt(int aSq)
{
	switch (aSq)
	{
		case 24: return 3;
		case 21: return 1;
		case 28: return 2;
		case 94: return 12;
		case 91: return 4;
		case 98: return 8;
	}
	return 0;
}

// value of the cheapest piece of colour aBy that attacks aSq, 0 when none
static int cheapestAttacker(const Pos *aPos, int aSq, int aBy)
{
	const unsigned char *b = aPos->b;
	int back = aBy ? 10 : -10, best = 0, i, to, pc, t;

	if (b[aSq + back + 1] == KPawn + aBy || b[aSq + back - 1] == KPawn + aBy)
		return kValue[0];
	for (i = 0; i < 8; i++)
		if (b[aSq + kJump[i]] == KKnight + aBy)
			return kValue[1];
	for (i = 0; i < 8; i++)
	{
		for (to = aSq + kStep[i]; b[to] == KEmpty; to += kStep[i])
			;
		pc = b[to];
		if (pc >= KEmpty || (pc & 1) != aBy)
			continue;
		t = pc >> 1;
		if ((t == 4 || t == (i < 4 ? 3 : 2) || (t == 5 && to == aSq + kStep[i]))
			&& (!best || kValue[t] < best))
			best = kValue[t];
	}
	return best;
}

static int inCheck(const Pos *aPos, int aColour)
{
	return cheapestAttacker(aPos, aPos->king[aColour], aColour ^ 1) != 0;
}

static int add(Move *aList, int aN, int aFrom, int aTo, int aPc, int aRes, int aKind, int aCap)
{
	Move *m = &aList[aN];

	m->from = aFrom;
	m->to = aTo;
	m->pc = aPc;
	m->res = aRes;
	m->kind = aKind;
	m->cap = aCap;
	// captures first, the dearest victim by the cheapest piece; then promotions
	m->score = (aCap != KEmpty ? 1000 + kValue[aCap >> 1] / 10 - (aPc >> 1) : 0)
			 + (aRes != aPc ? kValue[aRes >> 1] / 10 : 0);
	return aN + 1;
}

static int addPawn(Move *aList, int aN, int aSide, int aFrom, int aTo, int aCap)
{
	int pc = KPawn + aSide, t;

	if (aTo / 10 != (aSide ? 2 : 9))
		return add(aList, aN, aFrom, aTo, pc, pc, aCap != KEmpty, aCap);
	// one entry per promotion piece, queen first
	for (t = KQueen; t >= KKnight; t -= 2)
		aN = add(aList, aN, aFrom, aTo, pc, t + aSide, 4, aCap);
	return aN;
}

// the side to move's moves, its king's safety unchecked; aCaptures keeps captures and promotions
static int generate(const Pos *aPos, Move *aList, int aCaptures)
{
	const unsigned char *b = aPos->b;
	int s = aPos->side, fwd = s ? -10 : 10, n = 0, sq, i, to, pc, t;

	for (sq = 21; sq <= 98; sq++)
	{
		pc = b[sq];
		if (pc >= KEmpty || (pc & 1) != s)
			continue;
		t = pc >> 1;
		if (t == 0)
		{
			to = sq + fwd;
			if (b[to] == KEmpty && (!aCaptures || to / 10 == (s ? 2 : 9)))
			{
				n = addPawn(aList, n, s, sq, to, KEmpty);
				if (!aCaptures && sq / 10 == (s ? 8 : 3) && b[to + fwd] == KEmpty)
					n = add(aList, n, sq, to + fwd, pc, pc, 0, KEmpty);
			}
			for (i = -1; i <= 1; i += 2)
			{
				to = sq + fwd + i;
				if (b[to] < KEmpty && (b[to] & 1) != s)
					n = addPawn(aList, n, s, sq, to, b[to]);
				else if (to == aPos->ep)
					n = add(aList, n, sq, to, pc, pc, 2, KPawn + (s ^ 1));
			}
			continue;
		}
		const int *d = t == 1 ? kJump : kStep;
		for (i = t == 2 ? 4 : 0; i < (t == 3 ? 4 : 8); i++)
		{
			for (to = sq + d[i]; b[to] != KEdge; to += d[i])
			{
				if (b[to] != KEmpty)
				{
					if ((b[to] & 1) != s)
						n = add(aList, n, sq, to, pc, pc, 1, b[to]);
					break;
				}
				if (!aCaptures)
					n = add(aList, n, sq, to, pc, pc, 0, KEmpty);
				if (t == 1 || t == 5)
					break;
			}
		}
	}
	// castling: not out of, through or into check (into is left to the legality test)
	if (!aCaptures && (aPos->castle & (s ? 12 : 3)) && !inCheck(aPos, s))
	{
		int k = s ? 94 : 24;

		if ((aPos->castle & (s ? 4 : 1)) && b[k - 1] == KEmpty && b[k - 2] == KEmpty
			&& !cheapestAttacker(aPos, k - 1, s ^ 1))
			n = add(aList, n, k, k - 2, KKing + s, KKing + s, 3, KEmpty);
		if ((aPos->castle & (s ? 8 : 2)) && b[k + 1] == KEmpty && b[k + 2] == KEmpty
			&& b[k + 3] == KEmpty && !cheapestAttacker(aPos, k + 1, s ^ 1))
			n = add(aList, n, k, k + 2, KKing + s, KKing + s, 3, KEmpty);
	}
	return n;
}

static void make(Pos *aPos, const Move *aMove)
{
	unsigned char *b = aPos->b;
	int s = aPos->side, from = aMove->from, to = aMove->to, t = aMove->pc >> 1;

	b[to] = aMove->res;
	b[from] = KEmpty;
	if (aMove->kind == 2)
		b[to + (s ? 10 : -10)] = KEmpty;	// the pawn taken stands behind the square moved to
	else if (aMove->kind == 3)
	{
		// the rook comes round the king: from column 1 on the h-side, column 8 on the a-side
		int rook = to < from ? from - 3 : from + 4;

		b[(from + to) / 2] = b[rook];
		b[rook] = KEmpty;
	}
	if (t == 5)
		aPos->king[s] = to;
	aPos->half = (t == 0 || aMove->cap != KEmpty) ? 0 : aPos->half + 1;
	aPos->castle &= ~(rightsAt(from) | rightsAt(to));
	aPos->ep = 0;
	// an en passant right counts only with an enemy pawn beside, so repeated positions compare
	if (t == 0 && (to - from == 20 || from - to == 20)
		&& (b[to + 1] == KPawn + (s ^ 1) || b[to - 1] == KPawn + (s ^ 1)))
		aPos->ep = (from + to) / 2;
	aPos->side = s ^ 1;
}

static int legalMoves(const Pos *aPos, Move *aList)
{
	Move all[KMaxMoves];
	int n = generate(aPos, all, 0), k = 0, i;

	for (i = 0; i < n; i++)
	{
		Pos next = *aPos;

		make(&next, &all[i]);
		if (!inCheck(&next, aPos->side))
			aList[k++] = all[i];
	}
	return k;
}

// the record ChessGridView reads: from, to, piece, piece after, kind, taken, seconds, check, kind
static void record(const Pos *aPos, const Move *aMove, int aSeconds, int *aOut)
{
	Pos next = *aPos;

	make(&next, aMove);
	aOut[0] = aMove->from;
	aOut[1] = aMove->to;
	aOut[2] = aMove->pc;
	aOut[3] = aMove->res;
	aOut[4] = aMove->kind;
	aOut[5] = aMove->cap;
	aOut[6] = aSeconds;
	aOut[7] = inCheck(&next, next.side);
	aOut[8] = aMove->kind;
}

static void setUp(int aHandicap)
{
	static const unsigned char kBack[8] = { KRook, KKnight, KBishop, KKing, KQueen, KBishop, KKnight, KRook };
	static const unsigned char kHandicap[4] = { 83, 97, 98, 95 };	// f7 pawn, b8 knight, a8 rook, d8 queen
	Pos *p = &mGame[0];
	int col, row;

	memset(p, 0, sizeof *p);
	memset(p->b, KEdge, sizeof p->b);
	for (col = 1; col <= 8; col++)
	{
		p->b[20 + col] = kBack[col - 1];
		p->b[30 + col] = KPawn;
		for (row = 4; row <= 7; row++)
			p->b[row * 10 + col] = KEmpty;
		p->b[80 + col] = KPawn + 1;
		p->b[90 + col] = kBack[col - 1] + 1;
	}
	p->castle = 15;
	p->king[0] = 24;
	p->king[1] = 94;
	if (aHandicap >= 1 && aHandicap <= 4)
	{
		p->b[kHandicap[aHandicap - 1]] = KEmpty;
		p->castle &= ~rightsAt(kHandicap[aHandicap - 1]);
	}
}

// no pawns, rooks or queens, and one minor piece at most, or one bishop each on one colour
static int notEnoughPieces(const Pos *aPos)
{
	int minors = 0, bishops[2] = { 0, 0 }, shade[2] = { 0, 0 }, sq, pc;

	for (sq = 21; sq <= 98; sq++)
	{
		pc = aPos->b[sq];
		if (pc >= KEmpty || pc >> 1 == 5)
			continue;
		if (pc >> 1 != 1 && pc >> 1 != 2)
			return 0;
		minors++;
		if (pc >> 1 == 2)
		{
			bishops[pc & 1]++;
			shade[pc & 1] = (sq / 10 + sq % 10) & 1;
		}
	}
	return minors <= 1 || (minors == 2 && bishops[0] == 1 && bishops[1] == 1 && shade[0] == shade[1]);
}

static int samePosition(const Pos *aA, const Pos *aB)
{
	return aA->side == aB->side && aA->castle == aB->castle && aA->ep == aB->ep
		&& !memcmp(aA->b, aB->b, sizeof aA->b);
}

static int gameState(void)
{
	const Pos *p = &mGame[mCurrent];
	Move list[KMaxMoves];
	int i, seen = 0;

	if (p->resigned)
		return p->resigned == 1 ? EGameWhiteResigned : EGameBlackResigned;
	if (!legalMoves(p, list))
		return inCheck(p, p->side) ? (p->side ? EGameWhiteWin : EGameBlackWin) : EGameStaleMateDraw;
	if (notEnoughPieces(p))
		return EGameDrawNoEnoughPieces;
	if (p->half >= 100)
		return EGameDraw50Move;
	for (i = 0; i <= mCurrent; i++)
		seen += samePosition(&mGame[i], p);
	return seen >= 3 ? EGameDrawRepeat : EGameContinues;
}

// clock + increments earned - seconds of its moves - time into the running move, in ms
static int timeRemaining(int aCol)
{
	long long left = mClock[aCol] * 1000LL - mTimeIntoMove[aCol];
	int i;

	if (!mClock[aCol])
		return 0;
	for (i = 0; i < mCurrent; i++)
		if (mGame[i].side == aCol)
			left += (mIncrement[aCol] - mHistory[i][6]) * 1000LL;
	return left < 0 ? 0 : (int)left;
}

static int timerState(void)
{
	int s = mGame[mCurrent].side;

	if (mClock[s] && !timeRemaining(s))
		return s ? EGameWhiteWinOnTime : EGameBlackWinOnTime;
	return EGameContinues;
}

// the legal move matching a record in the eng_playUserMove layout; only a promotion looks at [2]
static int findLegal(const Pos *aPos, const int *aIn, Move *aOut)
{
	Move list[KMaxMoves];
	int n = legalMoves(aPos, list), i;

	for (i = 0; i < n; i++)
		if (list[i].from == aIn[0] && list[i].to == aIn[1]
			&& (list[i].kind != 4 || list[i].res >> 1 == aIn[2] >> 1))
		{
			*aOut = list[i];
			return 1;
		}
	return 0;
}

// plays a move in the eng_playUserMove layout, dropping any moves recorded past the current one
static int playMove(const int *aIn)
{
	Pos next = mGame[mCurrent];
	Move m;

	if (mCurrent >= KMaxHistory || gameState() != EGameContinues)
		return 0;
	if (aIn[2] == KResign)
	{
		const int resign[9] = { 0, 0, KResign, KResign, 0, KEmpty, aIn[3], 0, 0 };

		memcpy(mHistory[mCurrent], resign, sizeof resign);
		next.resigned = 1 + next.side;
	}
	else if (findLegal(&next, aIn, &m))
	{
		record(&next, &m, aIn[3], mHistory[mCurrent]);
		make(&next, &m);
	}
	else
		return 0;
	mGame[++mCurrent] = next;
	mTotal = mCurrent;
	return 1;
}

static int processThreats(void)
{
	const Pos *p = &mGame[mCurrent];
	int s = p->side, n = 0, sq, pc, a;

	memset(mThreat, 0, sizeof mThreat);
	for (sq = 21; sq <= 98; sq++)
	{
		pc = p->b[sq];
		if (pc >= KEmpty || (pc & 1) != s || pc >> 1 == 5)
			continue;
		a = cheapestAttacker(p, sq, s ^ 1);
		if (a && (a < kValue[pc >> 1] || !cheapestAttacker(p, sq, s)))
		{
			mThreat[sq] = 1;
			n++;
		}
	}
	return n;
}

// 0 opening, 2 endgame (no side above a rook and a minor beside pawns and king), else 1
static int gameStage(void)
{
	const Pos *p = &mGame[mCurrent];
	int material[2] = { 0, 0 }, sq, pc;

	if (mCurrent < 20)
		return 0;
	for (sq = 21; sq <= 98; sq++)
	{
		pc = p->b[sq];
		if (pc < KEmpty && pc >> 1 != 0 && pc >> 1 != 5)
			material[pc & 1] += kValue[pc >> 1] / 100;
	}
	return material[0] <= 8 && material[1] <= 8 ? 2 : 1;
}

/* ---- search ---- */

static unsigned int nextRandom(void)
{
	mRandom ^= mRandom << 13;
	mRandom ^= mRandom >> 17;
	mRandom ^= mRandom << 5;
	return mRandom;
}

// material, plus a little for central, advanced and developed pieces; for the side to move
static int evaluate(const Pos *aPos)
{
	int score = 0, queens = 0, kingCentre[2] = { 0, 0 }, sq;

	for (sq = 21; sq <= 98; sq++)
	{
		int pc = aPos->b[sq], t, c, row, col, rank, centre, v;

		if (pc >= KEmpty)
			continue;
		t = pc >> 1;
		c = pc & 1;
		row = sq / 10 - 2;
		col = sq % 10 - 1;
		rank = c ? 7 - row : row;
		centre = 6 - (row < 4 ? 3 - row : row - 4) - (col < 4 ? 3 - col : col - 4);
		v = kValue[t];
		switch (t)
		{
			case 0: v += (rank - 1) * 6 + centre * 2; break;
			case 1: v += centre * 6 - (rank == 0) * 15; break;
			case 2: v += centre * 3 - (rank == 0) * 15; break;
			case 3: v += (rank == 6) * 15; break;
			case 4: v += centre; queens++; break;
			case 5: v = 0; kingCentre[c] = centre; break;
		}
		score += c ? -v : v;
	}
	// the king shelters while queens are about, and comes to the centre after
	score += queens ? (kingCentre[1] - kingCentre[0]) * 6 : (kingCentre[0] - kingCentre[1]) * 4;
	if (mNoise)
		score += (int)(nextRandom() % (unsigned int)(mNoise + 1)) - mNoise / 2;
	return aPos->side ? -score : score;
}

static int abandoned(void)
{
	return atomic_load_explicit(&mAbandon, memory_order_relaxed);
}

// brings the best-scored move from aI on into slot aI
static void pickNext(Move *aList, int aN, int aI)
{
	int best = aI, j;
	Move m;

	for (j = aI + 1; j < aN; j++)
		if (aList[j].score > aList[best].score)
			best = j;
	m = aList[aI];
	aList[aI] = aList[best];
	aList[best] = m;
}

// at the leaves: the evaluation, or with type bit 0 the captures until it is quiet
static int quiesce(const Pos *aPos, int aAlpha, int aBeta)
{
	Move list[KMaxMoves];
	int v = evaluate(aPos), n, i;

	if (!mQuiesce || v >= aBeta)
		return v;
	if (v > aAlpha)
		aAlpha = v;
	n = generate(aPos, list, 1);
	for (i = 0; i < n; i++)
	{
		Pos next = *aPos;

		pickNext(list, n, i);
		make(&next, &list[i]);
		if (inCheck(&next, aPos->side))
			continue;
		v = -quiesce(&next, -aBeta, -aAlpha);
		if (v > aAlpha)
		{
			aAlpha = v;
			if (v >= aBeta)
				break;
		}
	}
	return aAlpha;
}

static int search(const Pos *aPos, int aDepth, int aAlpha, int aBeta, int aPly)
{
	Move list[KMaxMoves];
	int n, i, v, legal = 0, *killer = mKiller[aPly];

	if (aDepth <= 0)
		return quiesce(aPos, aAlpha, aBeta);
	n = generate(aPos, list, 0);
	// quiet moves that cut off at this ply before come next after the captures
	for (i = 0; i < n; i++)
		if (list[i].score == 0)
		{
			v = list[i].from << 8 | list[i].to;
			list[i].score = v == killer[0] ? 900 : v == killer[1] ? 800 : 0;
		}
	for (i = 0; i < n; i++)
	{
		Pos next = *aPos;

		pickNext(list, n, i);
		make(&next, &list[i]);
		if (inCheck(&next, aPos->side))
			continue;
		legal++;
		v = -search(&next, aDepth - 1, -aBeta, -aAlpha, aPly + 1);
		if (abandoned())
			return 0;
		if (v > aAlpha)
		{
			aAlpha = v;
			if (v >= aBeta)
			{
				if (list[i].cap == KEmpty && (list[i].from << 8 | list[i].to) != killer[0])
				{
					killer[1] = killer[0];
					killer[0] = list[i].from << 8 | list[i].to;
				}
				break;
			}
		}
	}
	if (!legal)
		return inCheck(aPos, aPos->side) ? -KMate + aPly : 0;
	return aAlpha;
}

static void sortRoot(void)
{
	int i, j;

	for (i = 1; i < mRootCount; i++)
	{
		Move m = mRoot[i];

		for (j = i; j > 0 && mRoot[j - 1].score < m.score; j--)
			mRoot[j] = mRoot[j - 1];
		mRoot[j] = m;
	}
}

static int startSearch(int aStrength, int aStyle, int aType)
{
	pthread_mutex_lock(&mLock);
	mRootPos = mGame[mCurrent];
	mRootCount = legalMoves(&mRootPos, mRoot);
	sortRoot();
	// the first move stands as the best until a step finds better
	if (mRootCount)
		record(&mRootPos, &mRoot[0], 0, mBest);
	else
		memcpy(mBest, kNone, sizeof mBest);
	pthread_mutex_unlock(&mLock);
	atomic_store(&mAbandon, 0);
	memset(mKiller, 0, sizeof mKiller);
	mDepth = 0;
	mMaxDepth = 1 + aStrength / 6;
	mNoise = (aStyle >> 20) & 0xFF;
	mQuiesce = aType & 1;
	mDone = mRootCount <= 1;
	return mRootCount > 0;
}

// one deepening step over the root moves, the best of the last step first
static int continueSearch(void)
{
	int alpha = -KInfinity, i, v;

	if (mDone)
		return 1;
	mDepth++;
	for (i = 0; i < mRootCount; i++)
	{
		Pos next = mRootPos;

		make(&next, &mRoot[i]);
		v = -search(&next, mDepth - 1, -KInfinity, -alpha, 1);
		if (abandoned())
			break;
		mRoot[i].score = v;
		if (v > alpha)
		{
			alpha = v;
			pthread_mutex_lock(&mLock);
			record(&mRootPos, &mRoot[i], 0, mBest);
			pthread_mutex_unlock(&mLock);
		}
	}
	sortRoot();
	mDone = abandoned() || mDepth >= mMaxDepth || alpha >= KMate - 100 || alpha <= -KMate + 100;
	return mDone;
}

/* ---- PGN ---- */

typedef struct
{
	char *s;
	int n, cap, column;
} Text;

// appends; past the end only counts, so the caller can tell the buffer was too small
static void put(Text *aText, const char *aStr, int aLen)
{
	if (aText->n + aLen <= aText->cap)
		memcpy(aText->s + aText->n, aStr, aLen);
	aText->n += aLen;
}

static void putWord(Text *aText, const char *aWord)
{
	int len = strlen(aWord);

	// movetext lines stay under 80 columns
	if (aText->column && aText->column + 1 + len >= 80)
	{
		put(aText, "\n", 1);
		aText->column = 0;
	}
	else if (aText->column)
	{
		put(aText, " ", 1);
		aText->column++;
	}
	put(aText, aWord, len);
	aText->column += len;
}

static char *square(int aSq, char *aOut)
{
	*aOut++ = 'a' + 8 - aSq % 10;
	*aOut++ = '1' + aSq / 10 - 2;
	return aOut;
}

static void san(const Pos *aPos, const Move *aMove, char *aOut)
{
	static const char kLetter[] = "PNBRQK";
	Move list[KMaxMoves];
	Pos next = *aPos;
	int t = aMove->pc >> 1, n, i, other = 0, sameCol = 0, sameRow = 0;

	if (aMove->kind == 3)
		aOut += sprintf(aOut, aMove->to < aMove->from ? "O-O" : "O-O-O");
	else
	{
		if (t)
		{
			*aOut++ = kLetter[t];
			// name the file, else the rank, else both when another such piece could go there
			n = legalMoves(aPos, list);
			for (i = 0; i < n; i++)
				if (list[i].pc == aMove->pc && list[i].to == aMove->to && list[i].from != aMove->from)
				{
					other = 1;
					sameCol |= list[i].from % 10 == aMove->from % 10;
					sameRow |= list[i].from / 10 == aMove->from / 10;
				}
			if (other && (!sameCol || sameRow))
				*aOut++ = 'a' + 8 - aMove->from % 10;
			if (other && sameCol)
				*aOut++ = '1' + aMove->from / 10 - 2;
		}
		else if (aMove->cap != KEmpty)
			*aOut++ = 'a' + 8 - aMove->from % 10;
		if (aMove->cap != KEmpty)
			*aOut++ = 'x';
		aOut = square(aMove->to, aOut);
		if (aMove->kind == 4)
		{
			*aOut++ = '=';
			*aOut++ = kLetter[aMove->res >> 1];
		}
	}
	make(&next, aMove);
	if (inCheck(&next, next.side))
		*aOut++ = legalMoves(&next, list) ? '+' : '#';
	*aOut = 0;
}

static const char *resultToken(int aState)
{
	switch (aState)
	{
		case EGameWhiteWin:
		case EGameBlackResigned:
		case EGameWhiteWinOnTime:
			return "1-0";
		case EGameBlackWin:
		case EGameWhiteResigned:
		case EGameBlackWinOnTime:
			return "0-1";
		case EGameDrawNoEnoughPieces:
		case EGameDraw50Move:
		case EGameDrawRepeat:
		case EGameStaleMateDraw:
			return "1/2-1/2";
	}
	return "*";
}

/* ---- JNI ---- */

#define JNI(aType, aName) JNIEXPORT aType JNICALL Java_uk_co_zalnovik_chessfree_ChessGridView_eng_1##aName

static jintArray newRecord(JNIEnv *aEnv, const int *aRecord)
{
	jintArray a = (*aEnv)->NewIntArray(aEnv, 9);

	(*aEnv)->SetIntArrayRegion(aEnv, a, 0, 9, aRecord);
	return a;
}

JNI(jboolean, initNewGame)(JNIEnv *aEnv, jobject aThis, jint aStartTime, jint aHandicap,
	jint aGameTimer1, jint aGameTimer2, jint aMoveTimer1, jint aMoveTimer2)
{
	pthread_mutex_lock(&mLock);
	setUp(aHandicap);
	mCurrent = mTotal = 0;
	mClock[0] = aGameTimer1;
	mClock[1] = aGameTimer2;
	mIncrement[0] = aMoveTimer1;
	mIncrement[1] = aMoveTimer2;
	mTimeIntoMove[0] = mTimeIntoMove[1] = 0;
	memset(mThreat, 0, sizeof mThreat);
	memcpy(mBest, kNone, sizeof mBest);
	mRandom = aStartTime ? (unsigned int)aStartTime : 1;	// xorshift needs a non-zero seed
	pthread_mutex_unlock(&mLock);
	return JNI_TRUE;
}

JNI(jboolean, playUserMove)(JNIEnv *aEnv, jobject aThis, jintArray aMove)
{
	int in[9], ok;

	(*aEnv)->GetIntArrayRegion(aEnv, aMove, 0, 9, in);
	pthread_mutex_lock(&mLock);
	ok = playMove(in);
	pthread_mutex_unlock(&mLock);
	return ok;
}

JNI(void, playAIMove)(JNIEnv *aEnv, jobject aThis)
{
	int in[9];

	pthread_mutex_lock(&mLock);
	memcpy(in, mBest, sizeof in);
	// the same remap as ChessGridView.playAIMove: piece after into [2], seconds into [3]
	in[2] = in[3];
	in[3] = (mTimeIntoMove[mGame[mCurrent].side] + 999) / 1000;
	if (in[0] != -1)
		playMove(in);
	pthread_mutex_unlock(&mLock);
}

JNI(void, rewindSingleMove)(JNIEnv *aEnv, jobject aThis)
{
	pthread_mutex_lock(&mLock);
	if (mCurrent > 0)
		mTotal = --mCurrent;
	pthread_mutex_unlock(&mLock);
}

JNI(void, jumpToGivenMove)(JNIEnv *aEnv, jobject aThis, jint aMoveNumber)
{
	pthread_mutex_lock(&mLock);
	if (aMoveNumber >= 0 && aMoveNumber <= mTotal)
		mCurrent = aMoveNumber;
	pthread_mutex_unlock(&mLock);
}

JNI(jint, generateLegalMoves)(JNIEnv *aEnv, jobject aThis)
{
	Move list[KMaxMoves];
	int i;

	mLegalCount = legalMoves(&mGame[mCurrent], list);
	for (i = 0; i < mLegalCount; i++)
		record(&mGame[mCurrent], &list[i], 0, mLegal[i]);
	return mLegalCount;
}

JNI(jintArray, getMoveData)(JNIEnv *aEnv, jobject aThis, jint aIx)
{
	int r[9];

	if (aIx == -1)
	{
		pthread_mutex_lock(&mLock);
		memcpy(r, mBest, sizeof r);
		pthread_mutex_unlock(&mLock);
	}
	else
		memcpy(r, aIx >= 0 && aIx < mLegalCount ? mLegal[aIx] : kNone, sizeof r);
	return newRecord(aEnv, r);
}

JNI(jboolean, isMoveLegal)(JNIEnv *aEnv, jobject aThis, jintArray aMove)
{
	int in[9];
	Move m;

	(*aEnv)->GetIntArrayRegion(aEnv, aMove, 0, 9, in);
	if (!findLegal(&mGame[mCurrent], in, &m))
		return JNI_FALSE;
	record(&mGame[mCurrent], &m, 0, mModified);
	return JNI_TRUE;
}

JNI(jintArray, getIsMoveLegalModifiedMove)(JNIEnv *aEnv, jobject aThis)
{
	return newRecord(aEnv, mModified);
}

JNI(jint, getCurrentMoveInHistory)(JNIEnv *aEnv, jobject aThis)
{
	return mCurrent;
}

JNI(jint, getTotalMovesInHistory)(JNIEnv *aEnv, jobject aThis)
{
	return mTotal;
}

JNI(jintArray, getMoveFromHistory)(JNIEnv *aEnv, jobject aThis, jint aMoveCount)
{
	return newRecord(aEnv, aMoveCount >= 0 && aMoveCount < mTotal ? mHistory[aMoveCount] : kNone);
}

JNI(jint, getCurrentPlayer)(JNIEnv *aEnv, jobject aThis)
{
	return mGame[mCurrent].side;
}

JNI(jint, getPieceOnBoard)(JNIEnv *aEnv, jobject aThis, jint aSq)
{
	return aSq >= 0 && aSq < 120 ? mGame[mCurrent].b[aSq] : KEdge;
}

JNI(jint, getPiecesCaptured)(JNIEnv *aEnv, jobject aThis, jint aPc)
{
	int i, n = 0;

	for (i = 0; i < mCurrent; i++)
		n += mHistory[i][5] == aPc;
	return n;
}

JNI(jint, getTimeRemaining)(JNIEnv *aEnv, jobject aThis, jint aCol)
{
	return timeRemaining(aCol & 1);
}

JNI(jint, getTimerMode)(JNIEnv *aEnv, jobject aThis, jint aCol)
{
	return mClock[aCol & 1] ? (mIncrement[aCol & 1] ? 2 : 1) : 0;
}

JNI(jint, setTimeIntoMove)(JNIEnv *aEnv, jobject aThis, jint aCol, jint aMillis)
{
	mTimeIntoMove[aCol & 1] = aMillis;
	return timeRemaining(aCol & 1);
}

JNI(jboolean, getInCheck)(JNIEnv *aEnv, jobject aThis)
{
	return inCheck(&mGame[mCurrent], mGame[mCurrent].side);
}

JNI(jint, testGameState)(JNIEnv *aEnv, jobject aThis)
{
	return gameState();
}

JNI(jint, testTimerState)(JNIEnv *aEnv, jobject aThis)
{
	return timerState();
}

JNI(jint, getGameStage)(JNIEnv *aEnv, jobject aThis)
{
	return gameStage();
}

JNI(jint, processThreatenedPieces)(JNIEnv *aEnv, jobject aThis)
{
	return processThreats();
}

JNI(jint, getThreatenedPiece)(JNIEnv *aEnv, jobject aThis, jint aSq)
{
	return aSq >= 0 && aSq < 120 ? mThreat[aSq] : 0;
}

JNI(jboolean, generateAIMove_1Start)(JNIEnv *aEnv, jobject aThis, jint aStrength, jint aStyle, jint aType)
{
	return startSearch(aStrength, aStyle, aType);
}

JNI(jboolean, generateAIMove_1Continue)(JNIEnv *aEnv, jobject aThis)
{
	return continueSearch();
}

JNI(jboolean, generateAIMove_1Abandon)(JNIEnv *aEnv, jobject aThis)
{
	atomic_store(&mAbandon, 1);
	return JNI_TRUE;
}

JNI(jint, exportPGN)(JNIEnv *aEnv, jobject aThis, jbyteArray aEvent, jbyteArray aSite, jbyteArray aDate,
	jbyteArray aRound, jbyteArray aWhite, jbyteArray aBlack, jbyteArray aBuffer)
{
	static const char *kTags[6] = { "Event", "Site", "Date", "Round", "White", "Black" };
	jbyteArray values[6] = { aEvent, aSite, aDate, aRound, aWhite, aBlack };
	const char *result;
	char word[32];
	Text text;
	int i, state;

	text.cap = (*aEnv)->GetArrayLength(aEnv, aBuffer);
	text.s = malloc(text.cap + 1);
	text.n = text.column = 0;
	for (i = 0; i < 6; i++)
	{
		jsize len = (*aEnv)->GetArrayLength(aEnv, values[i]);
		jbyte *v = (*aEnv)->GetByteArrayElements(aEnv, values[i], NULL);
		const jbyte *end = memchr(v, 0, len);

		put(&text, "[", 1);
		put(&text, kTags[i], strlen(kTags[i]));
		put(&text, " \"", 2);
		put(&text, (const char *)v, end ? end - v : len);
		put(&text, "\"]\n", 3);
		(*aEnv)->ReleaseByteArrayElements(aEnv, values[i], v, JNI_ABORT);
	}
	state = gameState();
	result = resultToken(state != EGameContinues ? state : timerState());
	put(&text, "[Result \"", 9);
	put(&text, result, strlen(result));
	put(&text, "\"]\n\n", 4);
	for (i = 0; i < mCurrent && mHistory[i][2] != KResign; i++)
	{
		const int *r = mHistory[i];
		Move m = { r[0], r[1], r[2], r[3], r[4], r[5], 0 };

		if (!mGame[i].side)
		{
			sprintf(word, "%d.", i / 2 + 1);
			putWord(&text, word);
		}
		san(&mGame[i], &m, word);
		putWord(&text, word);
	}
	putWord(&text, result);
	put(&text, "\n", 1);
	if (text.n <= text.cap)
		(*aEnv)->SetByteArrayRegion(aEnv, aBuffer, 0, text.n, (const jbyte *)text.s);
	free(text.s);
	return text.n <= text.cap ? text.n : -1;
}
