package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.webkit.WebView;
import java.util.Locale;

public class ChessPos3D extends Activity {
//	Variables
	private static WebView wb;
	private static Mesa3D mesa3d;
	private Mesa mesa;
	public PartidaPGN pgn = new PartidaPGN();
	public static int tipovista; // 0 = vista 3D, otro valor = vista 2D
	public int regactual = -1;
	public int lddesde;
	private int ultjugadavista;

//	Variables
	private final char[] figurinttf = { '\u00a2', '\u00a3', '\u00a6', '\u00a5', '\u00a4', '\u00a7' }; // Figurines de la fuente TTF: R, D, T, A, C, P
	private boolean animamov;
	public static boolean marcarultmov;
	private final Handler refrescaMesa;
	private int cursorwebult;

	// Sonidos
	private static AudioManager mAudioManager;
	private static SoundPool mSoundPool;
	private static SparseIntArray mapasonidos;
	private static boolean sonidoactivo = true;
//	Var analisis
	public static boolean mostrandoanalisis;
	private static boolean cargandoelemento;

	/**
	 * Returns 0 for a letter that is not a piece in the current notation. English uses KQRBNP and
	 * the other notation uses RDTACP, in the font order of figurinttf.
	 */
	public char reemplazaLetraPorFigurinTTF(char letra) {
		char fig = 0;
		if (pgn.idiomaPGN == 0) { // Notacion inglesa
			switch (letra) {
			case 'K':
				fig = figurinttf[0x0];
				break;
			case 'Q':
				fig = figurinttf[0x1];
				break;
			case 'R':
				fig = figurinttf[0x2];
				break;
			case 'B':
				fig = figurinttf[0x3];
				break;
			case 'N':
				fig = figurinttf[0x4];
				break;
			case 'P':
				fig = figurinttf[0x5];
				break;
			}
		} else { // Notacion espaniola
			switch (letra) {
			case 'R':
				fig = figurinttf[0x0];
				break; // Rey
			case 'D':
				fig = figurinttf[0x1];
				break;
			case 'T':
				fig = figurinttf[0x2];
				break; // Torre
			case 'A':
				fig = figurinttf[0x3];
				break;
			case 'C':
				fig = figurinttf[0x4];
				break; // Caballo
			case 'P':
				fig = figurinttf[0x5];
				break; // Peon
			}
		}
		return fig;
	}

	private void paginaHTMLCargada(){
		cargandoelemento=false;	
	    PonTamFuente();	    
        // Restores the last viewed record only if it still exists in the current game. Otherwise
        // the initial scene is shown.
        if (ultjugadavista!=-1 && ultjugadavista<pgn.registro){
    		regactual = ultjugadavista;
    		situaPosicion(regactual);
    		if (tipovista == 0){
    			if (mesa3d.traza3d.marcarultmov) {
    				MarcaUltMov();
    			}
    		} else { // Vista 2D
  				defineMarcos(mesa,regactual);
  				defineFlechas(mesa,regactual);
  				defineFondos(mesa,regactual);	
  				if (marcarultmov) {
  					MarcaUltMov2D();
  				}	
  		  	    mesa.refrescamesa();	        				        				
    		}		        		
        	Handler handler = new Handler();
        		// The cursor is set after 300 ms so the loaded page has its elements in place.
        		// Orange marks records beyond ultreglp, green the others.
        		handler.postDelayed(new Runnable(){
        			public void run(){
        				ponCursorWeb(regactual,regactual>pgn.ultreglp?"#ffcc90":"#00ff00");
        			}        			
        		},300);	
        }else{
        	escenaInicial(true);
        }	    
	}
	
    private boolean interceptaEnlaces(String urlactual){
    	// Links are ignored while a page is loading or analysis is shown.
    	if (cargandoelemento || mostrandoanalisis){
    	}else if (urlactual.toLowerCase(Locale.US).startsWith("http://j")){//enlace interno
    		try{
	    		int jug;
	    		if (urlactual.endsWith("/")){
	    			jug=Integer.parseInt(urlactual.substring(8,urlactual.length()-1));    			
	    		}else{
	    			jug=Integer.parseInt(urlactual.substring(8));
	    		}
	    		situaMV(jug);
    		}catch (Exception e) {};
    	}
    	// Always true, so the WebView never navigates to any link itself.
    	return true;//Se quiere interceptar siempre
    }
	
	private void quitaCursorWeb(){
	    if (wb!=null && cursorwebult!=-1){
		    final String cursorjs="javascript:try{document.getElementById(\"J"+cursorwebult+"\").style.background=\"\";}catch(e){};";    	
	        runOnUiThread(new Runnable() {
	        	public void run() 	{
	        		wb.loadUrl(cursorjs);	        		
	        		// Reset on the UI thread after the script runs, so ponCursorWeb can set a new
	        		// cursor afterwards.
	        		cursorwebult=-1;
	        	}
	        });	
	    }
	}		
	
	private void ponCursorWeb(int nmv,String color){
	    if (wb!=null && nmv!=-1){
	       	final String nuevopunto=""+nmv;	    	
	       	wb.loadUrl("javascript:AjustaScroll('J"+nuevopunto+"');");
	    	String cursorjs="javascript:try{document.getElementById(\"J"+nuevopunto+"\").style.background=\""+color+"\";}catch(e){};";    	
	        	wb.loadUrl(cursorjs);
	            cursorwebult=nmv;    		
	    }		
	}	
	
	private void escenaInicial(boolean redef) {
		// posicion de partida y fondos
		quitaCursorWeb();
		runOnUiThread(new Runnable() {
		    public void run() {	
		    	try{
		    		wb.loadUrl("javascript:window.scrollTo(0,0);");
		    	}catch(Exception e){}
			}
		});
		// Record 0 is the initial position, before any move.
		regactual = 0;
		if (tipovista == 0) {
			mesa3d.traza3d.umdesde=-1;
			mesa3d.traza3d.posicionTablero(pgn.tableroinicial);
			mesa3d.requestRender();
			SecuenciaPrincipal(0);
		} else {	
			mesa.posicionDePartida();
			defineFondos(mesa,0);
			defineMarcos(mesa,0);
    		defineFlechas(mesa,0);    		
    		lddesde=-1;
    	    refrescaMesa.sendEmptyMessage(0);     
		}
	}

	private void SecuenciaPrincipal(int nmv){
		if (pgn.ultreglp>=1){
			// Marks the main line from nmv onward by following the first successor movpos[][0]
			// until -1. This happens only when the game has at least one move.
			pgn.varact[nmv]=0;
			while ((nmv=pgn.movpos[nmv][0])!=-1){
				pgn.varact[nmv]=0;
			}
		}
	}		
	
	public void situaMV(int jug) {
		if (jug == 0) {
			escenaInicial(true);
		} else {
			int regprevio=regactual;
			quitaCursorWeb();
			regactual = jug;
			// Stepping back to the parent of the current record. The board is rebuilt at regprevio
			// and that move is then undone. Any other jump rebuilds the parent of jug and plays
			// jug forward.
			if (regactual==pgn.movant[regprevio]){
//				trazo registro  actual
				if (tipovista == 0) {
					mesa3d.requestRender();
				}else{
					situaPosicion(regprevio);
					mesa.refrescamesa();				
				}
				// Casilla del peon capturado al paso, si lo hubo
	           	int cap=0;
            	// Detects the en passant case on undo. A white pawn record landing on 40-47 whose
            	// parent is a black pawn move ending one row below (destination -8) was an en
            	// passant capture. cap is the square where that black pawn must reappear, e.g. 42
            	// gives cap 34. The second branch mirrors this for black with 16-23 and +8.
            	if (pgn.movpieza[regprevio]==1 && pgn.movpieza[regactual]==-1 && pgn.movhasta[regprevio]>=40 && pgn.movhasta[regprevio]<=47 &&  pgn.movhasta[regactual]==pgn.movhasta[regprevio]-8){
            		cap=pgn.movhasta[regprevio]-8;
            	}else if(pgn.movpieza[regprevio]==-1 && pgn.movpieza[regactual]==1 && pgn.movhasta[regprevio]>=16 && pgn.movhasta[regprevio]<=23 &&  pgn.movhasta[regactual]==pgn.movhasta[regprevio]+8){
            		cap=pgn.movhasta[regprevio]+8;            		
            	}
				mueve(regprevio,true,animamov,cap);
			} else {//Repongo posicion hasta jug
				situaPosicion(pgn.movant[regactual]);
				mueve(regactual,false,animamov,0);
			}
			ponCursorWeb(regactual,regactual>pgn.ultreglp?"#ffcc90":"#00ff00");
			if (tipovista == 0) {	
				if (mesa3d.traza3d.marcarultmov) {
					MarcaUltMov();
				}
			} else {
				defineMarcos(mesa,regactual);
				defineFlechas(mesa,regactual);
				defineFondos(mesa,regactual);		
				if (marcarultmov) {		
					MarcaUltMov2D();
				}		
			}
		}
	}

	private int situaPosicion(int nref) {
		if (nref != 0) {
			// Holds the chain of records from nref back to the start, at most 513 entries. A
			// longer chain reports an error instead of overrunning the array.
			int[] canal = new int[513];// Registros desde nref hasta el inicial
			int np;
			int raux = nref;
			nref = -1;
			do {
				// Guards against a movant chain that loops or never reaches -1.
				if (nref == 512) {
					muestraMensaje(0, "situaPosicion","Error indeterminado");
					return -1;
				}
				nref++;
				canal[nref] = raux;
				raux = pgn.movant[raux];
			} while (raux != -1);
			// The chain must end at record 0, the initial position. Otherwise nref is not
			// reachable from the start and nothing is drawn.
			if (canal[nref] != 0) {
				return -1;
			}
			// Drops record 0 itself, so only real moves are replayed, from the oldest to nref.
			nref--;
			if (tipovista == 0) {
				mesa3d.traza3d.posicionTablero(pgn.tableroinicial);				
			} else {
				mesa.posicionDePartida();
			}
			for (np = nref; np >= 0; np--) {
				avanzaMovimiento(canal[np]);
			}
		} else {
			if (tipovista == 0) {
				mesa3d.traza3d.posicionTablero(pgn.tableroinicial);
			} else {
				mesa.posicionDePartida();
			}
		}
		return 0;
	}
	
	private void avanzaMovimiento(int regact) {
		int pz = pgn.movpieza[regact];
		int dd = pgn.movdesde[regact];
		int dj = pgn.movhasta[regact];	
		if (pz == 0 && dd == 0 && dj == 0) {
			/* registro vacio */
		} else {
			// Enroques
			if (dd == 64) {
				switch (dj) {
				case 0: {
					avanzaPieza(8, 4, 6);
					avanzaPieza(5, 7, 5);
					break;
				}
				case 1: {
					avanzaPieza(8, 4, 2);
					avanzaPieza(5, 0, 3);
					break;
				}
				case 2: {
					avanzaPieza(-8, 60, 62);
					avanzaPieza(-5, 63, 61);
					break;
				}
				case 3: {
					avanzaPieza(-8, 60, 58);
					avanzaPieza(-5, 56, 59);
					break;
				}
				}
			} else {
				int indpar = dd;
				int indlleg = dj;
				int llega = pz;
				if (pz==1){
					// A white pawn destination above 55 means promotion. 56-63 gives piece 6 on
					// that square. 64-71, 72-79 and 80-87 give pieces 5, 3 and 2, shifted back by
					// 8, 16 and 24. For example, 85 becomes piece 2 on square 61.
					if (indlleg>55){// Coronacion
						if (indlleg>79){
							llega=2;
							indlleg=indlleg-24;
						}else if (indlleg>71){
							llega=3;
							indlleg=indlleg-16;
						}else if (indlleg>63){
							llega=5;
							indlleg=indlleg-8;
						}else{
							llega=6;
						}
					}else{//Peon
						// A pawn leaving row 4 diagonally onto an empty square is en passant. The
						// captured pawn sits one row below the destination (indlleg-8).
						if (FilaCasilla(indpar)==4){
							if (ColumnaCasilla(indpar)!=ColumnaCasilla(indlleg)){
								if (tipovista == 0) {
									if (mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa3d.traza3d.tablero[ColumnaCasilla(indlleg-8)][FilaCasilla(indlleg-8)]=0;//captura al paso
									}
								}else{
									if (mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa.tablero[ColumnaCasilla(indlleg-8)][FilaCasilla(indlleg-8)]=0;//captura al paso
									}	
								}
							}
						}
					}	
				}else if (pz==-1){
					// For black, destinations below 8 promote to -6. 88-95, 96-103 and 104 upward
					// give -5, -3 and -2, shifted back by 88, 96 and 104.
					if (indlleg<8){// Coronacion
						llega=-6;
					}else if (indlleg>87){// Coronacion
						if (indlleg>103){
							llega=-2;
							indlleg=indlleg-104;
						}else if (indlleg>95){
							llega=-3;
							indlleg=indlleg-96;
						}else{
							llega=-5;
							indlleg=indlleg-88;
						}
					}else{//Avanza el peon
						// Black en passant leaves row 3. The captured pawn is one row above the
						// destination (indlleg+8).
						if (FilaCasilla(indpar)==3){
							if (ColumnaCasilla(indpar)!=ColumnaCasilla(indlleg)){
								if (tipovista == 0) {
									if (mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa3d.traza3d.tablero[ColumnaCasilla(indlleg+8)][FilaCasilla(indlleg+8)]=0;//captura al paso
									}
								}else{
									if (mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa.tablero[ColumnaCasilla(indlleg+8)][FilaCasilla(indlleg+8)]=0;//captura al paso
									}	
								}
							}
						}
					}					
				}
				avanzaPieza(llega, indpar, indlleg);
			}
		}
	}

	private void avanzaPieza(int llega,int indpar,int indlleg){
		if (tipovista == 0) {
			// The board arrays are indexed [column][row], with column = square%8 and row =
			// square/8.
			mesa3d.traza3d.tablero[ColumnaCasilla(indpar)][FilaCasilla(indpar)]=0;
			mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]=llega;			
		}else{
			mesa.tablero[ColumnaCasilla(indpar)][FilaCasilla(indpar)]=0;
			mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]=llega;
		}	
	}		
	
	private int FilaCasilla(int campar){
		// Squares run 0-63 in rows of 8. Square 35 is row 4, column 3.
		return (int)(campar/8);
	}
	
	private int ColumnaCasilla(int campar){
		return (campar%8);
	}	
	
	private void mueve(int regm, boolean retrocediendo, boolean trazado, int cap) {
		if (tipovista == 0) {
			if (!retrocediendo) {
				paseaMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado);
			} else {
				retraeMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado, cap);
			}
		} else {
			if (!retrocediendo) {
				mesa.paseaMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado);
			} else {
				mesa.retraeMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado, cap);
			}
		}
		suena(2);
	}

	private void paseaMovimiento(int pz, int dd, int dj, int crp,boolean fx) {
		if (dd==64){ //Enroque
			switch(dj){
				// Only the rook move gets the animation flag fx; the king is placed directly.
				case 0: paseaPieza(8,4,6,8,false);paseaPieza(5,7,5,5,fx);break;
				case 1: paseaPieza(8,4,2,8,false);paseaPieza(5,0,3,5,fx);break;
				case 2: paseaPieza(-8,60,62,-8,false);paseaPieza(-5,63,61,-5,fx);break;	
				case 3: paseaPieza(-8,60,58,-8,false);paseaPieza(-5,56,59,-5,fx);break;	
			}
        }else{
			int indpar=dd;
			int indlleg=dj;			
			int llega=pz;
	        if (pz==1){
	        	if (indlleg>55){
	        		if (indlleg>79){
	        			llega=2;
	        			indlleg=indlleg-24;
	        		}else if (indlleg>71){
	        			llega=3;
	        			indlleg=indlleg-16;
	        		}else if (indlleg>63){
	        			llega=5;
	        			indlleg=indlleg-8;
	        		}else{
	        			llega=6;
	        		}
	        	}else if (indpar/8==4 && indpar%8!=indlleg%8){
	        		// Same en passant rule as avanzaMovimiento, on the 3D board only, written with
	        		// inline / and %.
	        		if (mesa3d.traza3d.tablero[indlleg%8][indlleg/8]==0){//destino libre  
	        			mesa3d.traza3d.tablero[indlleg%8][(indlleg/8)-1]=0;//captura al paso
	        		}	
	        	}
	        }else if (pz==-1){
	        	if (indlleg<8 | indlleg>87){
        			if (indlleg<8){
        				llega=-6;
        			}else{
	        			if (indlleg>103){
	        				llega=-2;
	        				indlleg=indlleg-104;
	        			}else if (indlleg>95){
	        				llega=-3;
	        				indlleg=indlleg-96;
	        			}else{
	        				llega=-5;
	        				indlleg=indlleg-88;
	        			}
        			}
	        	}else{
	        		if (indpar/8==3 && indpar%8!=indlleg%8){
	            		if (mesa3d.traza3d.tablero[indlleg%8][indlleg/8]==0){//destino libre
	            			mesa3d.traza3d.tablero[indlleg%8][(indlleg/8)+1]=0;//captura al paso
	            		}	        			
	        		}
	        	}
	        }
	        paseaPieza( pz, indpar, indlleg, llega, fx);        			
        }
	}
	
	private void retraeMovimiento(int pz, int dd, int dj,int crp, boolean fx, int cap) {
        int indpar=0;
        int indlleg=0;
        if (dd==64){ //Enroque
            switch(dj){
				case 0: retraePieza(8,4,6,0,false,0);retraePieza(5,7,5,0,fx,0);break;
				case 1: retraePieza(8,4,2,0,false,0);retraePieza(5,0,3,0,fx,0);break;
				case 2: retraePieza(-8,60,62,0,false,0); retraePieza(-5,63,61,0,fx,0);break;
				case 3: retraePieza(-8,60,58,0,false,0); retraePieza(-5,56,59,0,fx,0);break;			
            }			
       	}else{
			indpar=dd;
			indlleg=dj;
			if (pz==1){
				// These ifs are sequential rather than else-if. After each subtraction the value
				// is already below the next threshold, so exactly one shift applies: 85 becomes 61
				// and stops.
				if (indlleg>55){
	        		if (indlleg>79){
	        			indlleg=indlleg-24;
	        		}
	        		if (indlleg>71){
	        			indlleg=indlleg-16;
	        		}
	        		if (indlleg>63){
	        			indlleg=indlleg-8;
	        		}
				}
			}else if (pz==-1){
				// Black destinations below 8 need no shift, since none of the three tests matches.
				// Only 88 and up are reduced to 0-7.
				if (indlleg<8 | indlleg>87){
	        		if (indlleg>103){
	        			indlleg=indlleg-104;
	        		}
	        		if (indlleg>95){
	        			indlleg=indlleg-96;
	        		}
					if (indlleg>87){
						indlleg=indlleg-88;
					}
				}
			}
			retraePieza( pz, indpar, indlleg,crp,fx,cap);
        }
	}

	private void paseaPieza(int pz, int indpar, int indlleg,int llega, boolean fx) {
        if (pz!=0){
			mesa3d.traza3d.tablero[indpar%8][indpar/8]=0;
			if (fx){
				trazaMovimiento( pz,indpar,indlleg,llega);
			}else{
				mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=llega;
				mesa3d.requestRender();	
			}
        }
	}
	
	private void trazaMovimiento( int pz, int indpar, int indlleg,int llega){
		mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=llega;
		mesa3d.requestRender();
	}
	
	private void retraePieza(int pz, int indpar, int indlleg,int crp, boolean fx, int cap) {
		// On an en passant undo the destination square is emptied. The pawn of the opposite colour
		// is restored on cap instead of the stored capture crp.
		if (cap!=0){//cap: casilla del peon capturado al paso
			mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=0;
			mesa3d.traza3d.tablero[cap%8][cap/8]=(pz==1?-1:1);
        }else{
        	mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=crp;
        }
		if (fx){
			trazaMovimiento( pz, indlleg,indpar,pz);	
		}else{
			// The moving piece goes back to its origin with its original code pz, which also
			// undoes a promotion.
			mesa3d.traza3d.tablero[indpar%8][indpar/8]=pz;
			mesa3d.requestRender();	
		}
	}

	private void iniciaSonidos(){
		// A single stream, so a new sound may cut the one playing. Ids 0-3 in mapasonidos are the
		// values passed to suena.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        if (mSoundPool!=null) {
        	mapasonidos= new SparseIntArray();
        	mapasonidos.append(0, mSoundPool.load(this, R.raw.sonidoerrorcv, 1) );
        	mapasonidos.append(1, mSoundPool.load(this, R.raw.sonidookcv, 1) );
        	mapasonidos.append(2, mSoundPool.load(this, R.raw.sonidomovcv, 1) );
        	mapasonidos.append(3, mSoundPool.load(this, R.raw.sonidopremiocv, 1) );
        	mAudioManager = (AudioManager) getSystemService(ChessPos3D.AUDIO_SERVICE);
        }		
	}

	public static void suena(int idsonido) {
		if (sonidoactivo && mSoundPool!=null){ //suena
	        // Volume is the notification stream level relative to its maximum, e.g. 7 of 15 gives
	        // about 0.47.
	        float volumensonido = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	        try {
	        	mSoundPool.play(mapasonidos.get(idsonido), volumensonido, volumensonido, 1, 0, (float) 1.0);//0=sin repeticion
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}		
	}
	
	private int reajusaDimMmesa(int wm, int hm, float escfFnt) {
		int margen_izqi=Mesa.margen_izqi;
		int margen_dchai=Mesa.margen_dchai;
		int margen_supi=Mesa.margen_supi;
		int margen_infi=Mesa.margen_infi;
		int marco_izqi=Mesa.marco_izqi;
		int marco_dchai=Mesa.marco_dchai;
		int marco_supi=Mesa.marco_supi;
		int marco_infi=Mesa.marco_infi;
		// Scaling is skipped when the factor is within 0.001 of 1, which avoids rounding the
		// integer margins.
		if (escfFnt<0.999F || escfFnt>1.001F){
	        margen_izqi=(int)(margen_izqi*escfFnt);
	        margen_dchai=(int)(margen_dchai*escfFnt);
	        margen_supi=(int)(margen_supi*escfFnt);
	        margen_infi=(int)(margen_infi*escfFnt);
	        marco_izqi=(int)(marco_izqi*escfFnt);
	        marco_dchai=(int)(marco_dchai*escfFnt);
	        marco_supi=(int)(marco_supi*escfFnt);
	        marco_infi=(int)(marco_infi*escfFnt);
	        wm=(int)(wm*escfFnt);
	        hm=(int)(hm*escfFnt);
		}
        // Each cell is the usable width or height divided by 8, rounded down. The board side is
        // the smaller of the two times 8. For example, wm 400 with margins and frames summing to
        // 40 gives xf 45. If yf is larger, the result is 360+40 = 400.
        int xf=(wm-margen_izqi-margen_dchai-marco_izqi-marco_dchai)/8;
        int yf=(hm-margen_supi-margen_infi-marco_supi-marco_infi)/8;     
        int giro_tab=(xf<yf?xf:yf)*8;
        return giro_tab+margen_izqi+margen_dchai+marco_izqi+marco_dchai;		
	}	
	public void PrepararVarianteManual() {
	}
}
