package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Piece codes on every board: 8 king, 6 queen, 5 rook, 3 bishop, 2 knight, 1 pawn, 0 empty;
 * negative values are black. Squares run 0..63 with row = square/8 and column = square%8, and
 * tablero is indexed [column][row].
 */
public class ChessPos3D extends Activity {
	private static int NPANELESTORNEO;

	private static Mesita mesita;
	private static EditText casalpaso;
	private static CheckBox ecortoblancas, elargoblancas;
	private static CheckBox ecortonegras, elargonegras;
	private static ImageView bposinicial,bvacio;
	private static ImageView bcolor;
	private static ImageView brey,bdama,btorre,balfil,bcaballo,bpeon,bnada;
	private static TextView rcasalpaso;
	private static Button bokposicion;
	private static RadioButton posicionblancas, posicionnegras;
	private static PopupWindow panelposicion;

	public PartidaPGN pgn = new PartidaPGN();

	private float fmesita;	// factor de escala de la mesita

	private Mesa mesa;
	
	private static int anchopantalla;
	private static int altopantalla;
	
	private static int fondobotpiezas;
	
	
	private int[][] piezaanalisis;
	private int[][] desdeanalisis;
	private int[][] hastaanalisis;
	private int[][] coronaanalisis;
	private int cpanalisis;
	private int enroqueanalisis;
	private int turnoanalisis;
	private int[][] tableroinianalisis;
	private int cpinianalisis;
	private int enroqueinianalisis;
	private int turnoinianalisis;
	private static ViewGroup vista;
	private static Mesita[] mesatorneo;
	private static int mesatorneosel;

	public int regactual=-1;
	
	///////////////////////////////////////////////////////////////////////////
	private void mueveSinAnimacionJugadaAnalisis(int indice,int idanalisis) {
		int filao,columnao,
		filad,columnad;

		// The en passant square lasts only one move, so it is cleared first and set again only
		// after a two-square pawn push.
		cpanalisis=0;
		// White king from 4 to 6 is short castling. The rook from column 7 goes to column 5 next
		// to the king.
		if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==6) {
			// Castling bits: 1 white short, 2 white long, 4 black short, 8 black long. Keeping 12
			// drops both white rights.
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesa.tablero[7][0]=0;
			mesa.tablero[4][0]=0;
			mesa.tablero[5][0]=5;
			mesa.tablero[6][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==2) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesa.tablero[0][0]=0;
			mesa.tablero[4][0]=0;
			mesa.tablero[3][0]=5;
			mesa.tablero[2][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==62) {
			// Keeping 3 drops both black rights.
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesa.tablero[7][7]=0;
			mesa.tablero[4][7]=0;
			mesa.tablero[5][7]=-5;
			mesa.tablero[6][7]=-8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==58) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesa.tablero[0][7]=0;
			mesa.tablero[4][7]=0;
			mesa.tablero[3][7]=-5;
			mesa.tablero[2][7]=-8;
		} else {
			filao=desdeanalisis[indice][idanalisis]/8;
			columnao=desdeanalisis[indice][idanalisis] % 8;
			filad=hastaanalisis[indice][idanalisis]/8;
			columnad=hastaanalisis[indice][idanalisis] % 8;

			if (piezaanalisis[indice][idanalisis]==1 || piezaanalisis[indice][idanalisis]==-1) {	// Caso especial de peones.
				// A pawn moving diagonally onto an empty square is an en passant capture. The
				// captured pawn sits one row behind the destination, in the pawn's own direction
				// of travel.
				if (columnad!=columnao && mesa.tablero[columnad][filad]==0) {
					if (piezaanalisis[indice][idanalisis]==1)
						mesa.tablero[columnad][filad-1]=0;
					else
						mesa.tablero[columnad][filad+1]=0;
				} else {
					// After a double push the skipped square becomes the en passant square.
					// Example: a push from 12 to 28 gives 20, which posicionDesdeMesa shows as
					// "e3".
					if (filad==filao+2) cpanalisis=desdeanalisis[indice][idanalisis]+8;
					else if (filad==filao-2) cpanalisis=desdeanalisis[indice][idanalisis]-8;
				}
			}
			// The origin is cleared before the destination is written, so only the moved piece
			// ends up on the board.
			mesa.tablero[columnao][filao]=0;
			// A nonzero promotion code replaces the pawn with the promoted piece.
			mesa.tablero[columnad][filad]=coronaanalisis[indice][idanalisis]==0 ? piezaanalisis[indice][idanalisis] : coronaanalisis[indice][idanalisis];
			// mas abajo: pierden derechos de enroque los que se mueven
			derechosEnroque(indice,idanalisis);
		}
		// Turn is 0 for white and 1 for black. It flips after every move, castling included.
		turnoanalisis=turnoanalisis==0 ? 1 : 0;
	}

	/**
	 * Same logic as mueveSinAnimacionJugadaAnalisis, but applied to the selected tournament board.
	 * It shares the same analysis state.
	 */
	private void mueveSinAnimacionJugadaTorneo(int indice,int idanalisis) {
		int filao,columnao,
		filad,columnad;

		cpanalisis=0;
		if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==6) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[7][0]=0;
			mesatorneo[mesatorneosel].tablero[4][0]=0;
			mesatorneo[mesatorneosel].tablero[5][0]=5;
			mesatorneo[mesatorneosel].tablero[6][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==2) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[0][0]=0;
			mesatorneo[mesatorneosel].tablero[4][0]=0;
			mesatorneo[mesatorneosel].tablero[3][0]=5;
			mesatorneo[mesatorneosel].tablero[2][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==62) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[7][7]=0;
			mesatorneo[mesatorneosel].tablero[4][7]=0;
			mesatorneo[mesatorneosel].tablero[5][7]=-5;
			mesatorneo[mesatorneosel].tablero[6][7]=-8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==58) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[0][7]=0;
			mesatorneo[mesatorneosel].tablero[4][7]=0;
			mesatorneo[mesatorneosel].tablero[3][7]=-5;
			mesatorneo[mesatorneosel].tablero[2][7]=-8;
		} else {
			filao=desdeanalisis[indice][idanalisis]/8;
			columnao=desdeanalisis[indice][idanalisis] % 8;
			filad=hastaanalisis[indice][idanalisis]/8;
			columnad=hastaanalisis[indice][idanalisis] % 8;

			if (piezaanalisis[indice][idanalisis]==1 || piezaanalisis[indice][idanalisis]==-1) {	// Caso especial de peones.
				if (columnad!=columnao && mesatorneo[mesatorneosel].tablero[columnad][filad]==0) {
					if (piezaanalisis[indice][idanalisis]==1)
						mesatorneo[mesatorneosel].tablero[columnad][filad-1]=0;
					else
						mesatorneo[mesatorneosel].tablero[columnad][filad+1]=0;
				} else {
					if (filad==filao+2) cpanalisis=desdeanalisis[indice][idanalisis]+8;
					else if (filad==filao-2) cpanalisis=desdeanalisis[indice][idanalisis]-8;
				}
			}
			mesatorneo[mesatorneosel].tablero[columnao][filao]=0;
			mesatorneo[mesatorneosel].tablero[columnad][filad]=coronaanalisis[indice][idanalisis]==0 ? piezaanalisis[indice][idanalisis] : coronaanalisis[indice][idanalisis];
			// mas abajo: pierden derechos de enroque los que se mueven
			derechosEnroque(indice,idanalisis);
		}
		turnoanalisis=turnoanalisis==0 ? 1 : 0;
	}

	/**
	 * Removes castling rights after a king or rook move. A rook leaving its corner clears only its
	 * own side: 7 clears bit 1, 0 clears bit 2, 63 clears bit 4 and 56 clears bit 8. Captures of a
	 * rook on its corner do not change the rights here.
	 */
	private void derechosEnroque(int indice,int idanalisis) {
		if (piezaanalisis[indice][idanalisis]==8) {
			enroqueanalisis&=12;
		} else if (piezaanalisis[indice][idanalisis]==-8) {
			enroqueanalisis&=3;
		} else if (piezaanalisis[indice][idanalisis]==5) {
			if (desdeanalisis[indice][idanalisis]==7) {
				enroqueanalisis&=14;
			} else if (desdeanalisis[indice][idanalisis]==0) {
				enroqueanalisis&=13;
			}
		} else if (piezaanalisis[indice][idanalisis]==-5) {
			if (desdeanalisis[indice][idanalisis]==63) {
				enroqueanalisis&=11;
			} else if (desdeanalisis[indice][idanalisis]==56) {
				enroqueanalisis&=7;
			}
		}
	}

	/**
	 * Builds and shows the position editor popup, scaled down as needed to fit the screen.
	 */
	private void muestraPanelPosicion() {
		LayoutInflater layoutInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v=layoutInflater.inflate(R.layout.panelposicion, vista, false);
		
		bposinicial = (ImageView) v.findViewById(R.id.bposinicial);
		bvacio = (ImageView) v.findViewById(R.id.bvacio);
		bcolor = (ImageView) v.findViewById(R.id.bcolor);
		brey = (ImageView) v.findViewById(R.id.brey);
		bdama = (ImageView) v.findViewById(R.id.bdama);
		btorre = (ImageView) v.findViewById(R.id.btorre);
		balfil = (ImageView) v.findViewById(R.id.balfil);
		bcaballo = (ImageView) v.findViewById(R.id.bcaballo);
		bpeon = (ImageView) v.findViewById(R.id.bpeon);
		bnada = (ImageView) v.findViewById(R.id.bnada);
		mesita = (Mesita) v.findViewById(R.id.mesaposicion);
		posicionblancas = (RadioButton) v.findViewById(R.id.posicionblancas);
		posicionnegras = (RadioButton) v.findViewById(R.id.posicionnegras);
		ecortoblancas = (CheckBox) v.findViewById(R.id.ecortoblancas);
		elargoblancas = (CheckBox) v.findViewById(R.id.elargoblancas);
		ecortonegras = (CheckBox) v.findViewById(R.id.ecortonegras);
		elargonegras = (CheckBox) v.findViewById(R.id.elargonegras);
		rcasalpaso = (TextView) v.findViewById(R.id.rcasalpaso);
		casalpaso = (EditText) v.findViewById(R.id.casalpaso);
		bokposicion = (Button) v.findViewById(R.id.bokposicion);
		
		posicionblancas.setText(Idioma.msg[Idioma.lengua][64]);
		posicionnegras.setText(Idioma.msg[Idioma.lengua][65]);
		rcasalpaso.setText(Idioma.msg[Idioma.lengua][62]);
		
		float densidad=getResources().getDisplayMetrics().density; // factor de escala
		// Sizes are in dp and converted to pixels. Example: at density 2 the board is 1232 px and
		// the side column 320 px, so the panel needs 1552 px plus a 40 px margin.
		final int margeninterior=(int)(20*densidad);
		int dpmesa = (int) (616 * densidad);
		int anchodcha = (int) (160 * densidad);
		int dimboton = (int) (72 * densidad);
		int anchop=dpmesa+anchodcha;
		float fx=1;
		float fy=1;
		// On a 1200 px wide screen that gives fx = 1160/1552, about 0.75. The smaller of fx and fy
		// is used for the board and the piece buttons, so they keep a square shape.
		if (anchop+margeninterior>anchopantalla)
			fx=(float)(anchopantalla-margeninterior)/(anchop);
		int altop=dimboton + dpmesa + (int)(4*densidad);

		if (altop+margeninterior>altopantalla)
			fy=(float)(altopantalla-margeninterior)/(altop);
		float fxy=Math.min(fx, fy);

		ajustaVistaOrig(bposinicial,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bvacio,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bcolor,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(brey,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bdama,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(btorre,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(balfil,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bcaballo,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bpeon,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bnada,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(mesita,dpmesa,dpmesa,fxy,fxy);
		
		Mesita.principal=this;
		// The board components are rescaled for the popup. On dismiss they are set back to
		// fmesita.
		Mesita.escalaComponentesMesa(616, 616, fxy*densidad);
		posicionDesdeMesa();
		
		brey.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selecciona(8);
			}
		});
		bdama.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(6);
			}
		});
		btorre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(5);
			}
		});
		balfil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(3);
			}
		});
		bcaballo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(2);							
			}
		});
		bpeon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(1);
			}
		});
		bnada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(0);
			}
		});
		
		// The side controls use fx only, with their height taken in dp from density, so their
		// height is not reduced for short screens.
		ajustaVistaOrig(posicionblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(posicionnegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(ecortoblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(elargoblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(ecortonegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(elargonegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(rcasalpaso,anchodcha,48,fx,densidad);
		ajustaVistaOrig(casalpaso,anchodcha/2,32,fx,densidad);
		ajustaVistaOrig(bokposicion,anchodcha/2,32,fx,densidad);

		// Recomputes the final popup size from the scaled parts so it can be centred.
		anchop = (int) (dpmesa * fxy + anchodcha * fx) + margeninterior;
		altop = (int) (altop * fxy)+ margeninterior;
		
		int vx=(int)((anchopantalla-anchop)/2f);
		int vy=(int)((altopantalla-altop)/2f);
		// When the panel is within 12 px of the screen height, it takes the full height from the
		// top instead of leaving a thin gap.
		if (Math.abs(altopantalla-altop)<12) {
			altop=altopantalla;
			vy=0;
		}
		panelposicion=new PopupWindow(this);
		panelposicion.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Handler handler=new Handler();
				// Posted, so the shared board scale is restored and the tournament boards are
				// redrawn after the dismiss callback returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Mesita.escalaComponentesMesa(616, 616, fmesita);
						for (int i=0;i<NPANELESTORNEO;i++) {
							mesatorneo[i].refrescamesa();
						}
					}
				});
			}
		});
		panelposicion.setContentView(v);
		panelposicion.setWidth(anchop);
		panelposicion.setHeight(altop);
		panelposicion.setFocusable(true);
		panelposicion.showAtLocation(vista, Gravity.NO_GRAVITY, vx,vy);
	}

	/**
	 * Derives the starting turn, castling rights and en passant square from the current game
	 * record. With no record selected it uses the standard start: white to move, all four rights,
	 * no en passant square.
	 */
	private void preparaPosicionAnalisis() {
		if (pgn.ultreglp>=1 && regactual!=-1) {
			// bando holds the side that made the move, so the other side is to move.
			turnoinianalisis=1-pgn.bando[regactual];
			enroqueinianalisis=pgn.movenroque[regactual];
			if (regactual==0) {
				// Record 0 takes the en passant square stored with the game's initial position.
				cpinianalisis=pgn.ccapi;
			}
			else {
				if (pgn.movpieza[regactual]==1) {
					// Only a white pawn going from row 1 to row 3 leaves an en passant square,
					// namely the square it passed over.
					if (pgn.movdesde[regactual]/8!=1 || pgn.movhasta[regactual]/8!=3) cpinianalisis=0;
					else cpinianalisis=pgn.movdesde[regactual]+8;
				} else if (pgn.movpieza[regactual]==-1) {
					if (pgn.movdesde[regactual]/8!=6 || pgn.movhasta[regactual]/8!=4) cpinianalisis=0;
					else cpinianalisis=pgn.movdesde[regactual]-8;
				} else cpinianalisis=0;
			}
		} else {
			turnoinianalisis=0;
			enroqueinianalisis=15;
			cpinianalisis=0;
		}
		// The board is copied element by element so that later analysis moves do not change this
		// starting copy.
		for (int i=0;i<8;i++)
			for (int j=0;j<8;j++)
				tableroinianalisis[j][i]=mesa.tablero[j][i];

		turnoanalisis=turnoinianalisis;
		enroqueanalisis=enroqueinianalisis;
		cpanalisis=cpinianalisis;
	}
	
	/**
	 * An en passant value of 0 means none. Square 0 can never be an en passant square, so 0 is
	 * free to act as that marker.
	 */
	private void posicionDesdeMesa() {
		// Pasa turno, enroques, casilla al paso y piezas al panel de posición.
		posicionblancas.setChecked(turnoanalisis==0);
		posicionnegras.setChecked(turnoanalisis==1);
		ecortoblancas.setChecked((enroqueanalisis&1)>0);
		elargoblancas.setChecked((enroqueanalisis&2)>0);
		ecortonegras.setChecked((enroqueanalisis&4)>0);
		elargonegras.setChecked((enroqueanalisis&8)>0);
		if (cpanalisis==0) casalpaso.setText("");
		else {
			// Converts the square number to algebraic notation: column to a letter from 'a', row
			// to a digit from '1'.
			char []c= {(char)(cpanalisis%8+'a'),(char)(cpanalisis/8+'1')};
			casalpaso.setText(new String(c));
		}
		
		for (int i=0;i<8;i++)
			for (int j=0;j<8;j++)
				mesita.tablero[j][i]=mesa.tablero[j][i];
	}
	
	/**
	 * Resets the editor to the standard start with all castling rights and no en passant square.
	 * The side to move is left unchanged.
	 */
	public void botPosicionInicial(View v) {
		mesita.posicionInicialClasica();
		mesita.refrescamesa();
		ecortoblancas.setChecked(true);
		elargoblancas.setChecked(true);
		ecortonegras.setChecked(true);
		elargonegras.setChecked(true);
		casalpaso.setText("");
	}

	/**
	 * Empties the board and clears all castling rights, since none can apply without kings and
	 * rooks.
	 */
	public void botPosicionVacio(View v) {
		mesita.sinPiezas();
		mesita.refrescamesa();
		ecortoblancas.setChecked(false);
		elargoblancas.setChecked(false);
		ecortonegras.setChecked(false);
		elargonegras.setChecked(false);
		casalpaso.setText("");
	}

	/**
	 * Switches the colour of the pieces being placed and swaps the button images to match.
	 */
	public void botPosicionColor(View v) {
		if (mesita.colorcomponiendo==0) {
			mesita.colorcomponiendo=1;
			brey.setImageResource(R.drawable.reyn);
			bdama.setImageResource(R.drawable.daman);
			btorre.setImageResource(R.drawable.torren);
			balfil.setImageResource(R.drawable.alfiln);
			bcaballo.setImageResource(R.drawable.caballon);
			bpeon.setImageResource(R.drawable.peonn);			
		}
		else {
			mesita.colorcomponiendo=0;
			brey.setImageResource(R.drawable.reyb);
			bdama.setImageResource(R.drawable.damab);
			btorre.setImageResource(R.drawable.torreb);
			balfil.setImageResource(R.drawable.alfilb);
			bcaballo.setImageResource(R.drawable.caballob);
			bpeon.setImageResource(R.drawable.peonb);						
		}
	}

	private void quitaFondos() {
		brey.setBackgroundColor(fondobotpiezas);
		bdama.setBackgroundColor(fondobotpiezas);
		btorre.setBackgroundColor(fondobotpiezas);
		balfil.setBackgroundColor(fondobotpiezas);
		bcaballo.setBackgroundColor(fondobotpiezas);
		bpeon.setBackgroundColor(fondobotpiezas);
		bnada.setBackgroundColor(fondobotpiezas);
	}

	/**
	 * Choosing the already active piece again turns placement mode off. Any other choice
	 * highlights that button and starts placing it.
	 */
	private void selecciona(int nropieza) {
		quitaFondos();
		if (mesita.componiendo==true && mesita.piezaseleccionada==nropieza) {
			mesita.componiendo=false;
			mesita.piezaseleccionada=-1;
		} else {
			switch (nropieza) {
			case 0:
				bnada.setBackgroundColor(0xFF00FF00);
				break;
			case 1:
				bpeon.setBackgroundColor(0xFF00FF00);
				break;
			case 2:
				bcaballo.setBackgroundColor(0xFF00FF00);
				break;
			case 3:
				balfil.setBackgroundColor(0xFF00FF00);
				break;
			case 5:
				btorre.setBackgroundColor(0xFF00FF00);
				break;
			case 6:
				bdama.setBackgroundColor(0xFF00FF00);
				break;
			case 8:
				brey.setBackgroundColor(0xFF00FF00);
				break;
			}
			// Cancels any move that was half made on the editor board, so a click places the piece
			// instead of finishing that move.
			if (mesita.moviendo==true) {
				mesita.moviendo=false;
				mesita.refrescamesa();
			}
			mesita.componiendo=true;
			mesita.piezaseleccionada=nropieza;
		}
	}
}
