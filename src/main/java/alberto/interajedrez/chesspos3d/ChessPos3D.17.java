package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

public class ChessPos3D extends Activity{
	static private EditText[] negrasmesatorneo, blancasmesatorneo, captorneo;
	static private CheckBox[] ecortoblancastorneo, elargoblancastorneo , ecortonegrastorneo,elargonegrastorneo, turnonegras, turnoblancas;
	static private ImageView[] runtorneo;
	
	static private ImageButton banaliza, bauto, bprimero, batras, badelante, bultimo,bgira, bconfiguracion, binfo, bleeficheros,blistapartidas,btorneo, b2d, bsaltorneo;

	private static ImageView bpaposicion; // boton analizar posicion
	private static EditText casalpaso;	
	private static ImageView bposinicialtorneo, bvaciotorneo, bcolortorneo, breyt, bdamat, btorret, balfilt, bcaballot, bpeont, bnadat;
	private static RadioButton posicionblancas;
	private static CheckBox ecortoblancas, elargoblancas, ecortonegras, elargonegras;
	private static Button analisisconmuta;
	public  static int tipovista;
	private static int mesatorneosel;
	private static Mesita mesita, mesatorneo[];
	private static WebView wb;

	private Mesa mesa;
	private static PopupWindow panelposicion;
	
	private int [][] tableroinianalisis;	
	private int turnoinianalisis, cpinianalisis, enroqueinianalisis;
	private int turnoanalisis, cpanalisis, enroqueanalisis;
	private String posicionfenanalisis;

	public void botPosicionOk(View v) {
		if (CoherenciaPosicion(mesita)) {
			panelposicion.dismiss();
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					tableroinianalisis[j][i]=mesita.tablero[j][i];
				}
			}
			// Turn, castling bits and en passant square are captured from the panel here, after
			// validation and before the panel widgets can change.
			turnoinianalisis=posicionblancas.isChecked() ? 0 : 1; //en ajedrez->0 blancas 1 negras
			// Castling rights are a bit mask: 1 white short, 2 white long, 4 black short, 8 black
			// long; all four gives 15.
			enroqueinianalisis=0;
			if (ecortoblancas.isChecked()) enroqueinianalisis++;
			if (elargoblancas.isChecked()) enroqueinianalisis+=2;
			if (ecortonegras.isChecked()) enroqueinianalisis+=4;
			if (elargonegras.isChecked()) enroqueinianalisis+=8;
			
			if (casalpaso.getText().length()==2) {
				// Square index is file + rank*8 with a1 = 0, so "e3" gives 4 + 2*8 = 20. Any
				// two-character text is accepted here; CoherenciaPosicion has already required
				// rank 3 or 6 for the side to move.
				cpinianalisis=casalpaso.getText().charAt(0)-'a'+(casalpaso.getText().charAt(1)-'1')*8;
			} else {
				cpinianalisis=-1;
			}
			
			int pza,desde,hasta;
			// pza, desde and hasta describe the double pawn push that created the en passant
			// square: with White to move it was a black pawn (-1) from one rank above to one rank
			// below, e.g. cp 44 (e6) gives 52 to 36.
			if (cpinianalisis==-1) { //En ajedrez va de 0 a 63
				pza=0;desde=0;hasta=0;
			} else if (turnoinianalisis==0) {//En ajedrez->0 blancas 1 negras
				pza=-1;
				desde=cpinianalisis+8;
				hasta=cpinianalisis-8;
			} else {
				pza=1;
				desde=cpinianalisis-8;
				hasta=cpinianalisis+8;
			}
			// The board copy must be in place before refrescamesa and CodificaFEN read
			// mesa.tablero.
			posicionInicialAnalisis();
			mesa.refrescamesa();
			posicionfenanalisis = CodificaFEN(mesa.tablero,turnoinianalisis, enroqueinianalisis, 1, pza, desde, hasta);

			analisisconmuta.setText(Idioma.msg[Idioma.lengua][46]);
			bpaposicion.setEnabled(false);	
			iniciaVistaAnalisis();
			actualizaVistaAnalisis();
			// Analysis starts 100 ms later so the button text and view changes above can be drawn
			// first. A result of -1 restores the button label and re-enables the analyse button.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (analiza(posicionfenanalisis)==-1) {
						analisisconmuta.setText(Idioma.msg[Idioma.lengua][45]);
						bpaposicion.setEnabled(true);	
					}
				}
			},100);
		}
	}

	/**
	 * Restores the working turn, castling and en passant values from the saved start of analysis,
	 * and copies the start board into the main board (tipovista 1) or the selected tournament
	 * board.
	 */
	private void posicionInicialAnalisis() {
		turnoanalisis=turnoinianalisis;
		enroqueanalisis=enroqueinianalisis;
		cpanalisis=cpinianalisis;
		if (tipovista==1) {
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					mesa.tablero[j][i]=tableroinianalisis[j][i];
				}
			}
		} else { //mesa de torneo seleccionada
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					mesatorneo[mesatorneosel].tablero[j][i]=tableroinianalisis[j][i];
				}
			}
		}
	}

	/**
	 * Validates the position panel before analysis: exactly one king per side, at least three
	 * pieces, castling flags only with king and rook on their home squares, and an en passant
	 * square consistent with the side to move. Shows a message and returns false at the first
	 * failed rule.
	 */
	private boolean CoherenciaPosicion(Mesita me) {
		boolean condicioncumplida=false;
		int rb=0,rn=0; //numero de reyes de cada color
		int n=0; //numero de piezas
		//Cuenta piezas y reyes
		for (int i=0;i<8;i++) {
			for (int j=0;j<8;j++){
				if (me.tablero[j][i]!=0) n++;
				// Kings are 8 or 7 (negative for Black); castling flags demand 8, so 8 marks a
				// king that may still castle.
				if (me.tablero[j][i]==8 || me.tablero[j][i]==7) rb++;
				if (me.tablero[j][i]==-8 || me.tablero[j][i]==-7) rn++;
			}
		}
		//Condiciones
		if (rb==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][51]);
		} else if (rb!=1) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][52]);
		} else if (rn==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][53]);
		} else if (rn!=1){
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][54]);
		} else if (n<3) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][55],Idioma.msg[Idioma.lengua][56]);
		} else if (ecortoblancas.isChecked() && !(me.tablero[4][0]==8 && me.tablero[7][0]==5)) {
				muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][57]);
		} else if (elargoblancas.isChecked() && !(me.tablero[4][0]==8 && me.tablero[0][0]==5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][58]);
		} else if (ecortonegras.isChecked() && !(me.tablero[4][7]==-8 && me.tablero[7][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][59]);
		} else if (elargonegras.isChecked() && !(me.tablero[4][7]==-8 && me.tablero[0][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][60]);
		} else  {
			int cp=-1;
			if (casalpaso.getText().length()==2) {
			cp=casalpaso.getText().charAt(0)-'a'+(casalpaso.getText().charAt(1)-'1')*8;
		}
		if (cp!=-1) {
			if (posicionblancas.isChecked()) {
				// With White to move the square must be on rank 6 (index 5) with a black pawn (-1)
				// directly below it on rank 5.
				if (cp/8!=5) {//a6hasta h6
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][4]!=-1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==3){//a4hasta h4
						if (((cp%8>0) && (me.tablero[cp%8-1][4]==-1)) || ((cp%8<7) && (me.tablero[cp%8+1][4]==-1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			} else {
				if (cp/8!=2) {//a3hasta h3
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][3]!=1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==6){//a7hasta h7
						if (((cp%8>0) && (me.tablero[cp%8-1][5]==1)) || ((cp%8<7) && (me.tablero[cp%8+1][5]==1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			}
		} else {
			condicioncumplida=true;
		}
		}
		return condicioncumplida;
	}

	/**
	 * Same rules as CoherenciaPosicion, but the flags, turn and en passant text come from the
	 * widgets of the selected tournament board.
	 */
	private boolean CoherenciaPosicionTorneo(Mesita me) {
		boolean condicioncumplida=false;
		int rb=0,rn=0; //numero de reyes de cada color
		int n=0; //numero de piezas
		//Cuenta piezas y reyes
		for (int i=0;i<8;i++) {
			for (int j=0;j<8;j++){
				if (me.tablero[j][i]!=0) n++;
				if (me.tablero[j][i]==8 || me.tablero[j][i]==7) rb++;
				if (me.tablero[j][i]==-8 || me.tablero[j][i]==-7) rn++;
			}
		}
		//Condiciones
		if (rb==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][51]);
		} else if (rb!=1) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][52]);
		} else if (rn==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][53]);
		} else if (rn!=1){
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][54]);
		} else if (n<3) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][55],Idioma.msg[Idioma.lengua][56]);
		} else if (ecortoblancastorneo[mesatorneosel].isChecked() && !(me.tablero[4][0]==8 && me.tablero[7][0]==5)) {
				muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][57]);
		} else if (elargoblancastorneo[mesatorneosel].isChecked() && !(me.tablero[4][0]==8 && me.tablero[0][0]==5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][58]);
		} else if (ecortonegrastorneo[mesatorneosel].isChecked() && !(me.tablero[4][7]==-8 && me.tablero[7][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][59]);
		} else if (elargonegrastorneo[mesatorneosel].isChecked() && !(me.tablero[4][7]==-8 && me.tablero[0][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][60]);
		} else  {
			int cp=-1;
			if (captorneo[mesatorneosel].getText().length()==2) {
			cp=captorneo[mesatorneosel].getText().charAt(0)-'a'+(captorneo[mesatorneosel].getText().charAt(1)-'1')*8;
		}
		if (cp!=-1) {
			if (turnoblancas[mesatorneosel].isChecked()) {
				if (cp/8!=5) {//a6hasta h6
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][4]!=-1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==3){//a4hasta h4
						if (((cp%8>0) && (me.tablero[cp%8-1][4]==-1)) || ((cp%8<7) && (me.tablero[cp%8+1][4]==-1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			} else {
				if (cp/8!=2) {//a3hasta h3
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][3]!=1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==6){//a7hasta h7
						if (((cp%8>0) && (me.tablero[cp%8-1][5]==1)) || ((cp%8<7) && (me.tablero[cp%8+1][5]==1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			}
		} else {
			condicioncumplida=true;
		}
		}
		return condicioncumplida;
	}



	/**
	 * que true shows and enables the controls again, false hides them while analysing; in
	 * tournament view only the selected board's controls change.
	 */
	private void habilitaAnalizando(boolean que){ //Freezes or unfreezes the buttons while analyzing
		if (tipovista==1) {
			if (que) {
				bconfiguracion.setVisibility(View.VISIBLE);
				binfo.setVisibility(View.VISIBLE);
				bleeficheros.setVisibility(View.VISIBLE);
				blistapartidas.setVisibility(View.VISIBLE);
				wb.setVisibility(View.VISIBLE);
			} else {
				bconfiguracion.setVisibility(View.INVISIBLE);
				binfo.setVisibility(View.INVISIBLE);
				bleeficheros.setVisibility(View.INVISIBLE);
				blistapartidas.setVisibility(View.INVISIBLE);
				wb.setVisibility(View.INVISIBLE);
			}
			b2d.setEnabled(que);
			banaliza.setEnabled(que);
			btorneo.setEnabled(que);
		} else {
			habilitaTorneo(mesatorneosel,que);
		}
	}


	private void habilitaLateralIzquierdo(Boolean que){
		bsaltorneo.setEnabled(que);
		bposinicialtorneo.setEnabled(que);
		bvaciotorneo.setEnabled(que);
		bcolortorneo.setEnabled(que);
		breyt.setEnabled(que);
		bdamat.setEnabled(que);
		btorret.setEnabled(que);
		balfilt.setEnabled(que);
		bcaballot.setEnabled(que);
		bpeont.setEnabled(que);
		bnadat.setEnabled(que);
	}

	private void habilitaTorneo(int cual,Boolean que){
		mesatorneo[cual].setEnabled(que);
		blancasmesatorneo[cual].setEnabled(que);
		negrasmesatorneo[cual].setEnabled(que);
		turnoblancas[cual].setEnabled(que);
		turnonegras[cual].setEnabled(que);
		ecortoblancastorneo[cual].setEnabled(que);
		elargoblancastorneo[cual].setEnabled(que);
		ecortonegrastorneo[cual].setEnabled(que);
		elargonegrastorneo[cual].setEnabled(que);
		captorneo[cual].setEnabled(que);
		runtorneo[cual].setEnabled(que);
		if (!que) {
			// The run icon also shows the state: a disabled image when frozen, the calculator when
			// usable.
			runtorneo[cual].setImageResource(R.drawable.partida_inhabil);
		} else {
			runtorneo[cual].setImageResource(R.drawable.calculadora32);
		}
	}



	private void habilitaBotonesPartida(boolean que){
		//Buttons that change the game's move status
		if (tipovista<2) {
			bprimero.setEnabled(que);
			batras.setEnabled(que);
			badelante.setEnabled(que);
			bultimo.setEnabled(que);
			bgira.setEnabled(que);
			bauto.setEnabled(que);
		}
	}


	/**
	 * Builds the disambiguation for algebraic notation: if another piece of the same type and
	 * colour could also reach the target, returns the origin rank digit when both share a column,
	 * else the origin file letter; returns "" when no other piece qualifies. Only the first rival
	 * found is used. Kings and pawns never hit a case, so they always give "".
	 */
	private String Ambigua(int [][] tableroact, int piezaorig, int colorigamb, int filorigamb, int coldestamb, int fildestamb) {
		int tipo=piezaorig;
		// A castling-capable rook (5) counts as a rook so both rook codes are compared alike.
		if (tipo==5) tipo=4;//torre con enroque se trata como torre
		if (tipo==-5) tipo=-4;
		for (int f=0;f<8;f++) {
			for (int c=0;c<8;c++) {
				int tipot=tableroact[c][f];
				if (tipot==5) tipot=4;
				if (tipot==-5) tipot=-4;
				if ((tipo==tipot) && (c!=colorigamb || f!=filorigamb) ) { //si hay una posible pieza origen
					int ciniP=c,filiniP=f,filfinP=fildestamb,colfinP=coldestamb;
					int comprobar=-1;
					switch (Math.abs(tipo)) {
					case 4:
						comprobar=mov_t(filiniP, ciniP, filfinP, colfinP);
						break;
					case 2:
						comprobar=mov_c(filiniP, ciniP, filfinP, colfinP);
						break;
					case 3:
						comprobar=mov_a(filiniP, ciniP, filfinP, colfinP);
						break;
					case 6:
						comprobar=mov_d(filiniP, ciniP, filfinP, colfinP);
						break;
					}
					if (comprobar==0) {//Legal move for alternate piece
						if (c==colorigamb) {
							char [] b=new char[1];
							b[0]=(char) (filorigamb+'1');
							return(new String(b));//Numero de la fila
						} else {
							char [] b=new char[1];
							b[0]=(char) (colorigamb+'a');
							return(new String(b));//Letra de la columna
						}
					}
				}
			}
		}
		return ("");
	}
	
	/**
	 * Knight move test returning 0 when legal and -1 otherwise; each guard keeps the jump on the
	 * board, e.g. +2 ranks needs a starting rank below 6.
	 */
	private int mov_c(int filinimov, int colinimov, int filfinmov, int colfinmov){
		int valor=-1;
		if ((filinimov<6 && colinimov<7 && filfinmov==(filinimov+2) && colfinmov==(colinimov+1))
				|| (filinimov<7 && colinimov<6 && filfinmov==(filinimov+1) && colfinmov==(colinimov+2))
				|| (filinimov>0 && colinimov<6 && filfinmov==(filinimov-1) && colfinmov==(colinimov+2))
				|| (filinimov>1 && colinimov<7 && filfinmov==(filinimov-2) && colfinmov==(colinimov+1))
				|| (filinimov>1 && colinimov>0 && filfinmov==(filinimov-2) && colfinmov==(colinimov-1))
				|| (filinimov>0 && colinimov>1 && filfinmov==(filinimov-1) && colfinmov==(colinimov-2))
				|| (filinimov<7 && colinimov>1 && filfinmov==(filinimov+1) && colfinmov==(colinimov-2))
				|| (filinimov<6 && colinimov>0 && filfinmov==(filinimov+2) && colfinmov==(colinimov-1))
				) {
					valor=0;
		}
		return valor;
	}
	

	/**
	 * Bishop reach on mesa.tablero: each diagonal walks outward until the target is hit (0) or a
	 * piece blocks. The target is checked before the block test so a capture square still counts;
	 * own-piece captures are not excluded.
	 */
	private int mov_a(int filinimov, int colinimov, int filfinmov, int colfinmov){
		//Diagonal fila+ columna-
		int r=filinimov,c=colinimov;
		while (c>0 && r<7) {
			r++;c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila+ columna+
		r=filinimov;c=colinimov;
		while (c<7 && r<7) {
			r++;c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila- columna-
		r=filinimov;c=colinimov;
		while (c>0 && r>0) {
			r--;c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila- columna+
		r=filinimov;c=colinimov;
		while (c<7 && r>0) {
			r--;c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		return -1;
	}

	/**
	 * Same scan as mov_a along ranks and files for a rook.
	 */
	private int mov_t(int filinimov, int colinimov, int filfinmov, int colfinmov){
		//Fila+
		int r=filinimov,c=colinimov;
		while (r<7) {
			r++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Columna+
		r=filinimov;c=colinimov;
		while (c<7) {
			c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Fila-
		r=filinimov;c=colinimov;
		while (r>0) {
			r--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Columna-
		r=filinimov;c=colinimov;
		while (c>0) {
			c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		return -1;
	}

	/**
	 * Queen reach is bishop reach or rook reach; 0 means reachable, -1 not.
	 */
	private int mov_d(int filinimov, int colinimov, int filfinmov, int colfinmov){
		int valor=0;
		if (mov_a(filinimov, colinimov, filfinmov, colfinmov)==0) return valor;
		if (mov_t(filinimov, colinimov, filfinmov, colfinmov)==0) return valor;
		return -1;
	}
}
