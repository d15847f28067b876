/*
 * Turns a page's text into one where each move of the stored game, found inside the region opened
 * by EtqHTML.HTMLESP[6], is wrapped in id/class markup and a numbered link. adaptaEmbebidas feeds
 * the PartidaPGN token arrays and move text into introduceEnlaces. That method first rewrites "
 * $1" to " $6" annotation codes in the region and records zones that the search must skip. It then
 * walks the move text token by token, finding each move in the page in the same order. Finally it
 * rebuilds the page with the link markup, optionally replacing piece letters with figurine
 * characters obtained from visor.
 */
package alberto.interajedrez.chesspos3d;

public class PaginaVisor {
	/**
	 * Capacity of the zone start/end arrays; reaching it sets visor's error fields and aborts with
	 * the input text unchanged.
	 */
	private final int MAX_ZONASEV = 128;
	/**
	 * Receives errnum/errmsg when zones overflow, and converts piece letters into figurine
	 * characters during the rebuild.
	 */
	private ChessPos3D visor;
	/**
	 * Source of the token count (registro), the position/type/record arrays (pcr, tcr, rcr) and
	 * the move text (movPartida).
	 */
	private PartidaPGN pgn;

	public PaginaVisor(ChessPos3D ch3d, PartidaPGN partida) {
		super();
		this.visor = ch3d;
		this.pgn = partida;
	}

	/**
	 * figur and tpenlace are forwarded as they are; tpenlace is the format string that receives
	 * each link's record number.
	 */
	public String adaptaEmbebidas(boolean figur, String texto, String tpenlace) {
		String s = this.introduceEnlaces(figur, this.pgn.registro, this.pgn.pcr, this.pgn.tcr, this.pgn.rcr,
				this.pgn.movPartida, texto, tpenlace);
		// introduceEnlaces returns "" only when the opening marker is absent, so the caller then
		// gets texto back; other failures already return the input itself.
		if (s.length() <= 0) {
			s = texto;
		}
		return s;
	}

	/**
	 * pcr holds the ascending positions in guia where tokens start, tcr their types and rcr their
	 * record numbers, while nrs sizes the per-link arrays. Moves are matched in guia order, each
	 * search starting after the previous match, so the page must list them in that order. Returns
	 * the rebuilt text, "" when the opening marker is missing, or en untouched when a move cannot
	 * be found or zones overflow.
	 */
	public String introduceEnlaces(boolean figur, int nrs, int[] pcr, int[] tcr, int[] rcr, String guia, String en,
			String enlace) {
		// Lowercased copy for case-insensitive marker and style searches; its indexes are applied
		// to en.
		String enlc = en.toLowerCase();
		int k = 0;
		// ind1 ends up just past the opening marker, where the region and every later move search
		// begin.
		int ind1 = enlc.indexOf(EtqHTML.HTMLESP[6], k);
		if (ind1 != -1) {
			ind1 += EtqHTML.HTMLESP[6].length();
			int ind2 = enlc.indexOf(EtqHTML.HTMLESP[7], ind1);
			// Without a closing marker the region runs to the end of the text.
			if (ind2 == -1) {
				ind2 = en.length();
			}
			// sustituir anotaciones
			String sh = en.substring(ind1, ind2).replace(" $1", "!");
			sh = sh.replace(" $2", "?");
			sh = sh.replace(" $3", "!!");
			sh = sh.replace(" $4", "??");
			sh = sh.replace(" $5", "!?");
			sh = sh.replace(" $6", "?!");
			// Rebuilt as prefix (opening marker included), rewritten region, then the text after
			// the closing marker, so the closing marker itself is dropped; when it was missing,
			// ind2 passes the end and nothing more is appended.
			StringBuilder s = new StringBuilder(en.substring(0, ind1));
			s.append(sh);
			ind2 += EtqHTML.HTMLESP[7].length();
			if (ind2 < en.length()) {
				s.append(en.substring(ind2));
			}
			sh = s.toString();
			// Zone and HEAD searches use this lowercase copy of the rebuilt text, so their indexes
			// line up with sh, not en.
			String shm = sh.toLowerCase();
			int nen = 0;
			// donde[n] holds the start and exclusive end of the n-th found move in sh, lpvar its
			// kind (1 move, 2 variant) and numr its record number.
			int[][] donde = new int[nrs][2];
			int[] lpvar = new int[nrs];
			int[] numr = new int[nrs];
			StringBuilder s1 = new StringBuilder();
			int lp = guia.length();
			int i, j, k0, nc, lsjm1, j0;
			i = 0;
			int cj = 0;
			String sj, st;
			j = 0;
			int n = 0;
			// nze counts recorded zones; nzeact is the first zone the forward search has not yet
			// passed.
			int nze = 0;
			int nzeact = 0;
			int[] nzeini = new int[MAX_ZONASEV];
			int[] nzefin = new int[MAX_ZONASEV];
			// localizar las zonas excluidas de la busqueda
			while (n != -1) {
				// nzeini is the first character after the HTMLESP[8] opener and nzefin the last
				// character of the HTMLESP[9] closer. Example: a 4-character opener at 10 and a
				// 5-character closer at 30 give nzeini 14 and nzefin 34. An opener without a
				// closer ends the scan and is not recorded.
				n = shm.indexOf(EtqHTML.HTMLESP[8], n);
				if (n != -1) {
					nzeini[nze] = EtqHTML.HTMLESP[8].length() + n;
					n = shm.indexOf(EtqHTML.HTMLESP[9], nzeini[nze]);
					if (n != -1) {
						nzefin[nze] = EtqHTML.HTMLESP[9].length() + n - 1;
						n = nzefin[nze];
						// This returns en, so the annotation rewrite is lost along with the links.
						if (++nze == MAX_ZONASEV) {
							// mostrar error de NO hay mas creacion de zona excluida
							visor.errnum = 1;
							visor.errmsg = "Superado el máximo de zonas excluidas";
							return en;
						}
					}
				}
			}
			// At each position the tokens starting there are handled first, then the character is
			// collected if a token is open.
			while (i < lp) {
				// Several tokens can start at the same position, so every entry with pcr[j] == i
				// is consumed before i advances; this relies on pcr being ascending.
				for (; i == pcr[j]; j++) {
					// Types 12 and above are ignored.
					if (tcr[j] < 12) {
						switch (tcr[j]) {
						// Types 4 and 8 open a move (cj 1), 6 and 10 open variant text (cj 2), and
						// 5 and 7 close the current token and trigger its search.
						case 4:
							cj = 1;// jugadas
							break;
						case 5:
						case 7:
							// The character at the closing position is not part of sj, because cj
							// is reset before it would be appended. Example: an opener at 20 and a
							// closer at 24 give guia[20..23], minus CR/LF.
							sj = s1.toString();
							lsjm1 = sj.length() + 1;
							// Search from ind1: the region start, the end of the previous move, or
							// the end of a skipped zone.
							st = sh.substring(ind1);
							for (boolean salir = false; !salir;) {
								// buscar la jugada sj en el texto rodeada de separadores
								nc = st.indexOf(" " + sj + " ");
								// Tries each pattern of separator + sj + separator in turn. Each
								// hit truncates st to nc + 1 characters, so a later hit must lie
								// wholly before it, and nc ends as the earliest hit. nc is the
								// index of the character just before the move; it stays -1 when no
								// pattern matches.
								busqueda: {
									if (nc != -1) {
										// Every pattern is at least sj.length() + 2 long, and a
										// truncated st of nc + 1 < lsjm1 + 1 characters cannot
										// hold one, so the remaining searches are skipped.
										// Example: for sj "e4", lsjm1 is 3, and a hit at nc 2
										// leaves 3 characters, fewer than the 4 needed.
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + " ");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + " ");
									if (j0 != -1) {
										// For patterns that begin with "&nbsp;", 5 is added so
										// that nc points at the final ';' of the entity. That way
										// nc + 1 is always the first character of the move.
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + "&nbsp;");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + " ");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + "<");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									// Global.AL and Global.RC patterns set nc = j0, so nc + 1
									// lands on the move only when that prefix is one character
									// long.
									j0 = st.indexOf(Global.AL + sj + " ");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + " ");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + Global.AL);
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + Global.RC);
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + "]");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + ")");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + ".");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + ",");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(" " + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("&nbsp;" + sj + ";");
									if (j0 != -1) {
										nc = 5 + j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(">" + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.RC + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf(Global.AL + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("." + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + " ");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + "&nbsp;");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + "<");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + Global.RC);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + Global.AL);
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + "]");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + ")");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + "(");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + "{");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + ".");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									j0 = st.indexOf("\t" + sj + ",");
									if (j0 != -1) {
										nc = j0;
										if (nc < lsjm1) {
											break busqueda;
										}
										st = st.substring(0, nc + 1);
									}
									// Last pattern: no search follows it, so no early exit is
									// needed.
									j0 = st.indexOf("\t" + sj + ";");
									if (j0 != -1) {
										nc = j0;
										if (nc >= lsjm1) {
											st = st.substring(0, nc + 1);
										}
									}
								}
								// A single move not found abandons the whole pass and returns en
								// without the annotation rewrite.
								if (nc == -1) {
									return en;
								}
								// saltar las zonas excluidas
								nc += ind1;
								// nzeact never goes back. This relies on zones being recorded in
								// ascending order and on matches only moving forward through the
								// text.
								// nc is the separator before the move, so a separator on the
								// last character of a closing tag leaves the move outside.
								for (; nzeact < nze; nzeact++) {
									// Passes over zones that end at or before nc.
									if (nc < nzefin[nzeact]) {
										break;
									}
								}
								if (nzeact != nze) {
									// The move start lies inside the current zone, so the same sj
									// is searched again from the zone's last character with a
									// fresh st. Example: for zone 14..34 and nc 19, the search
									// resumes at 34.
									if (nc + 1 >= nzeini[nzeact]) {
										ind1 = nzefin[nzeact];
										st = sh.substring(ind1);
										continue;
									}
								}
								// posicion de sj en el texto
								donde[nen][0] = nc + 1;
								ind1 = donde[nen][0] + s1.length();
								donde[nen][1] = ind1;
								lpvar[nen] = cj;
								nen++;
								// nen was already incremented, so this writes the same slot as
								// lpvar.
								numr[nen - 1] = rcr[j];
								salir = true;
							}
							// Nothing more is collected until the next opening token.
							cj = 0;
							s1 = new StringBuilder();
							break;
						case 6:
							cj = 2;
							break;
						case 8:
							cj = 1;// jugadas
							break;
						case 10:
							cj = 2;
							break;
						default:
							break;
						}
					}
				}
				// CR/LF are dropped so that a move broken across lines in guia still matches the
				// page text.
				if (((cj == 1) || (cj == 2)) && (guia.charAt(i) != '\r') && (guia.charAt(i) != '\n')) {
					s1.append(guia.charAt(i));
				}
				++i;
			}
			// With no links found, styling and rebuild are skipped.
			if (nen > 0) {
				// establecer estilo de los anclajes segun fuente usado en el texto de
				// encadenamientos
				boolean haystylej = false;
				boolean haystylev = false;

				// localizar estilo en estilotext en fuente
				k = enlc.indexOf(EtqHTML.STYLET);
				if (k != -1) {
					// obtener hasta cierre de STYLE
					k0 = enlc.indexOf(EtqHTML.FSTYLE, k);
					if (k0 != -1) {
						// buscar si existe clase .j y .v
						j0 = enlc.indexOf(".j ", k);
						if ((j0 == -1) || (j0 > k0)) {
							j0 = enlc.indexOf(".j{", k);
						}
						if ((j0 != -1) && (j0 < k0)) {
							haystylej = true;
						}
						j0 = enlc.indexOf(".v ", k);
						if ((j0 == -1) || (j0 > k0)) {
							j0 = enlc.indexOf(".v{", k);
						}
						if ((j0 != -1) && (j0 < k0)) {
							haystylev = true;
						}
					}
				}
				// localizar en la página
				if (!haystylej) {
					// The STYLE block is checked only when .j was not found; it can also set
					// haystylev, but when .j was already found it is not examined for .v.
					k = enlc.indexOf(EtqHTML.STYLE);
					if (k != -1) {
						// obtener hasta cierre de STYLE
						k0 = enlc.indexOf(EtqHTML.FSTYLE, k);
						if (k0 != -1) {
							// buscar si existe clase .j y .v
							j0 = enlc.indexOf(".j ", k);
							if ((j0 == -1) || (j0 > k0)) {
								j0 = enlc.indexOf(".j{", k);
							}
							if ((j0 != -1) && (j0 < k0)) {
								haystylej = true;
							}
							j0 = enlc.indexOf(".v ", k);
							if ((j0 == -1) || (j0 > k0)) {
								j0 = enlc.indexOf(".v{", k);
							}
							if ((j0 != -1) && (j0 < k0)) {
								haystylev = true;
							}
						}
					}
				}

				// si figur localizar HEAD y comprobar si CSSinifgjug esta en el HEAD
				boolean muestrafig = false;
				// Figurines are used only if CSSinifgjug lies after HEAD and before FHEAD; FHEAD
				// is searched from the start and must follow HEAD.
				if (figur) {
					k = shm.indexOf(EtqHTML.HEAD);
					if (k != -1) {
						k0 = shm.indexOf(EtqHTML.FHEAD);
						if (k0 > k) {
							j0 = shm.indexOf(EtqHTML.CSSinifgjug, k);
							if ((j0 != -1) && (j0 > k0)) {// si aparece despues no cuenta
								j0 = -1;
							}
							if (j0 == -1) {
								muestrafig = false;
							} else {
								muestrafig = true;
							}
						}
					}
				}
				// con listo para ajustar enlaces
				j = 0;
				// s1 is reused as the output, and j is the index in sh up to which text has been
				// copied.
				s1 = new StringBuilder();
				for (i = 0; i < nen; i++) {
					// Text between the previous move's end and this move's start is copied
					// unchanged.
					s1.append(sh.substring(j, donde[i][0]));
					// Moves get CSSjugid when a .j class exists and variants CSSvarid when .v
					// exists, otherwise CSSid; each is followed by enlace, both formatted with the
					// record number.
					if (lpvar[i] == 1) {
						if (haystylej) {
							s1.append(String.format(EtqHTML.CSSjugid, numr[i]));
						} else {
							s1.append(String.format(EtqHTML.CSSid, numr[i]));
						}
					} else {
						// variante
						if (haystylev) {
							s1.append(String.format(EtqHTML.CSSvarid, numr[i]));
						} else {
							s1.append(String.format(EtqHTML.CSSid, numr[i]));
						}
					}
					s1.append(String.format(enlace, numr[i]));

					// inicio de la jugada en el texto
					k0 = donde[i][0];
					if (muestrafig == true) {
						boolean vercoronacion = true;
						// A nonzero result means the first character is a piece letter; it is
						// emitted as a SPANfgjug span and skipped.
						char figurin = visor.reemplazaLetraPorFigurinTTF(sh.charAt(k0));
						if (figurin != 0) {
							vercoronacion = false;
							s1.append(String.format(EtqHTML.SPANfgjug, figurin));
							k0++;
						}
						// j0 counts the trailing check marks: a final '#' counts as one, otherwise
						// each trailing '+'. If the character before the piece letter is '=', the
						// text up to the letter is copied, the letter becomes a figurine, and k0
						// moves past it. Example: "e8=Q+" at 100..105 gives j0 1, '=' at 102,
						// copies "e8=", Q at 103 becomes a span, and k0 is 104.
						if (vercoronacion) {
							// comprobar el final
							j0 = 0;
							if (sh.charAt(donde[i][1] - 1) != '#') {
								while (sh.charAt(donde[i][1] - 1 - j0) == '+') {
									j0++;
								}
							} else {
								j0++;
							}
							// obtener y añadir si es = letra
							if (sh.charAt(donde[i][1] - 2 - j0) == '=') {
								s1.append(sh.substring(k0, donde[i][1] - 1 - j0));
								figurin = visor.reemplazaLetraPorFigurinTTF(sh.charAt(donde[i][1] - 1 - j0));
								s1.append(String.format(EtqHTML.SPANfgjug, figurin));
								k0 = donde[i][1] - j0;
							}
						}
					}
					// limitar y cerrar enlace
					if (k0 < donde[i][1]) {
						// The rest of the move, such as the "+" in the example above, goes inside
						// the link before FA closes it.
						s1.append(sh.substring(k0, donde[i][1]));
					}
					s1.append(EtqHTML.FA);
					j = donde[i][1];
				}
				// The tail after the last move is copied unchanged.
				s1.append(sh.substring(j));

			}
			// Without links s1 holds no page, and the processed text is returned as it is.
			return nen > 0 ? s1.toString() : sh;
		} else {
			// No opening marker; adaptaEmbebidas maps this "" back to its input.
			return "";
		}
	}
}
