package alberto.interajedrez.chesspos3d;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.util.Locale;

public class ChessPos3D extends Activity {
  private static int anchopaneltorneo;
  private static ImageButton b2d;
  private static ImageButton badelante;
  private static ImageView balfilt;
  private static ImageButton batras;
  private static ImageButton bauto;
  private static ImageView bcaballot;
  private static ImageButton bconfiguracion;
  private static ImageView bdamat;
  private static ImageButton bgira;
  private static ImageButton binfo;
  private static ImageButton bleeficheros;
  private static ImageButton blistapartidas;
  private static ImageView bnadat;
  private static ImageView bpeont;
  private static ImageButton bprimero;
  private static ImageView breyt;
  private static ImageButton btorneo;
  private static ImageView btorret;
  private static ImageButton bultimo;
  private static boolean cargandoelemento;
  private static CheckBox cfgcoordenadas;
  private static Spinner cfgpiezas2d;
  private static Spinner cfgrender;
  private static Spinner cfgtableros2d;
  private static String[] lista_renders;
  public static int tipovista;
  private static ViewSwitcher vistageneral;
  private static WebView wb;
  private static ViewSwitcher zonaderecha;
  public static boolean vercoordenadas;
  private static Mesa3D mesa3d;
  public static boolean analizando;
  public static boolean mostrandoanalisis;
  private static TextView anajugada;
  private static int NPANELESTORNEO;
  private static int[] idselmesatorneo;
  private static int[] idturnonegrastorneo;
  private static int[] idturnoblancastorneo;
  private static int mesatorneosel;
  private static ImageView[] selmesatorneo;
  private static Mesita[] mesatorneo;
  private static CheckBox[] turnonegras;
  private static CheckBox[] turnoblancas;
  private static TextView[] nummesatorneo;
  private static boolean scrolltorneobloqueado;
  private int cursoranalisis;
  private float eyeZ;
  public int ldhasta;
  private boolean luzinvertida;
  private float mAngleX;
  private float mAngleY;
  private float mAngleZ;
  private Mesa mesa;
  private HorizontalScrollView scrolltorneo;
  private int ultrender;
  public PartidaPGN pgn = new PartidaPGN();
  public int regactual = -1;
  public int lddesde;
  private int lineaseleccionada; // guarda la línea seleccionada para analizar
  private String[] lineaanalisis; // Guarda el String con la linea
  private int[] maxcursoranalisis; // Guarda el número max de jugadas de la línea
  private String[][] jugadaanalisis;
  private int[][] desdeanalisis;
  private int[][] hastaanalisis;

  /**
   * Tapping the tool that is already active while composing turns composing off. Any other tap
   * highlights that tool and starts composing with it. Codes 4 and 7 have no button, so they
   * select without a highlight. Any pending move is cancelled and redrawn before composing begins.
   */
  private void seleccionaHerraTorneo(int i) {
    if (mesatorneosel!=-1) {
      quitaFondosTorneo();
      if (mesatorneo[mesatorneosel].componiendo && mesatorneo[mesatorneosel].piezaseleccionada==i) {
        mesatorneo[mesatorneosel].componiendo=false;
        mesatorneo[mesatorneosel].piezaseleccionada=-1;
      }
      else {
        switch (i) {
          case  0: bnadat.setBackgroundColor(0xff00ff00);   break;
          case  1: bpeont.setBackgroundColor(0xff00ff00);   break;
          case  2: bcaballot.setBackgroundColor(0xff00ff00);break;
          case  3: balfilt.setBackgroundColor(0xff00ff00);  break;
          case  5: btorret.setBackgroundColor(0xff00ff00);  break;
          case  6: bdamat.setBackgroundColor(0xff00ff00);   break;
          case  8: breyt.setBackgroundColor(0xff00ff00);    break;
          default: break;
        }
        if (mesatorneo[mesatorneosel].moviendo) {
          mesatorneo[mesatorneosel].moviendo=false;
          mesatorneo[mesatorneosel].refrescamesa();
        }
        mesatorneo[mesatorneosel].componiendo=true;
        mesatorneo[mesatorneosel].piezaseleccionada=i;
      }
    }
  }
  
  /**
   * These three lookups return the panel index whose view id matches, or -1 when no panel matches.
   * Callers ignore -1.
   */
  private int buscaMesa(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idselmesatorneo[i]) return i;
    return -1;
  }
  private int buscaTurnoNegras(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idturnonegrastorneo[i]) return i;
    return -1;
  }
  private int buscaTurnoBlancas(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idturnoblancastorneo[i]) return i;
    return -1;
  }
  
  
  /**
   * The previously active table is always reset and disabled first. Tapping that same table again
   * leaves no table selected, while tapping another one activates it. In both cases the scroller
   * moves to index*anchopaneltorneo.
   */
  public void botSelMesaTorneo(View v) {
    lddesde=-1;
    quitaFlechasAnalisis();
    iniPanelHerraTorneo();
    if (mesatorneosel!=-1) { // Deshabilita la mesa que estaba activa
      mesatorneo[mesatorneosel].estaactiva=false;
      mesatorneo[mesatorneosel].moviendo=false;
      mesatorneo[mesatorneosel].componiendo=false;
      mesatorneo[mesatorneosel].piezaseleccionada=0;
      mesatorneo[mesatorneosel].colorcomponiendo=0;
      habilitaTorneo(mesatorneosel,false);
      selmesatorneo[mesatorneosel].setImageResource(R.drawable.mesatorneoinactiva);
      nummesatorneo[mesatorneosel].setBackgroundColor(0);
    }
    int n=buscaMesa(v.getId());
    if (n!=-1) {
      int x;
      if (mesatorneosel==n) { // la misma mesa, la cierra
        x= mesatorneosel*anchopaneltorneo;
        mesatorneosel=-1;
      }
      else { // NO era la misma mesa activa, así que selecciona la nueva
        mesatorneosel=n;
        x= mesatorneosel*anchopaneltorneo;
        mesatorneo[mesatorneosel].estaactiva=true;
        mesatorneo[mesatorneosel].moviendo=false;
        mesatorneo[mesatorneosel].componiendo=false;
        mesatorneo[mesatorneosel].piezaseleccionada=0;
        mesatorneo[mesatorneosel].colorcomponiendo=0;
        habilitaTorneo(mesatorneosel,true);
        selmesatorneo[mesatorneosel].setImageResource(R.drawable.mesatorneoactiva);
        nummesatorneo[mesatorneosel].setBackgroundColor(Color.rgb(30,160,80));
      }
      ajustaPanelTorneo(x);
    }
  }
  private void ajustaPanelTorneo(final int x) {
    // The scroll is posted to run after pending layout, so it uses the panel's measured width.
    scrolltorneo.post(new Runnable() { 
        public void run() { 
            scrolltorneo.smoothScrollTo(x, 0);
        } 
    }); 
  }
  private void iniPanelHerraTorneo() {
    quitaFondosTorneo();
    breyt.setImageResource(R.drawable.reyb);
    bdamat.setImageResource(R.drawable.damab);
    btorret.setImageResource(R.drawable.torreb);
    balfilt.setImageResource(R.drawable.alfilb);
    bcaballot.setImageResource(R.drawable.caballob);
    bpeont.setImageResource(R.drawable.peonb);
  }
  // Gestionan las casillas de turno de las mesas
  public void botTurnoNegras(View v) {
    int n=buscaTurnoNegras(v.getId());
    if (n!=-1) {
      // Keeps the white and black turn boxes of a table mutually exclusive, so that exactly one of
      // them stays checked.
      turnoblancas[n].setChecked(!turnonegras[n].isChecked());
    }
  }
  public void botTurnoBlancas(View v) {
    int n=buscaTurnoBlancas(v.getId());
    if (n!=-1) {
      turnonegras[n].setChecked(!turnoblancas[n].isChecked());
    }
  }

  // Muestra la vista de torneo
  public void botTorneo(View v) {
    tipovista=2;
    mesatorneosel=-1;
    scrolltorneobloqueado=false;
    iniPanelHerraTorneo();
    for (int i=0; i<NPANELESTORNEO; i++) iniPanelTorneo(i);
    vistageneral.setDisplayedChild(1);
  }
  // Gestiona la orden de salir de la vista de torneo 
  public void botSalTorneo(View v) {
    tipovista=1;
    vistageneral.setDisplayedChild(0);
  }
  // Habilita el resto de botones
  private void habilita(boolean que) {
    bconfiguracion.setEnabled(que);
    binfo.setEnabled(que);
    bleeficheros.setEnabled(que);
    blistapartidas.setEnabled(que);
    wb.setEnabled(que);
    bprimero.setEnabled(que);
    batras.setEnabled(que);
    badelante.setEnabled(que);
    bultimo.setEnabled(que);
    // During analysis, b2d and btorneo stay as they are.
    if (!mostrandoanalisis) {
      b2d.setEnabled(que);
      btorneo.setEnabled(que);
    }
    bgira.setEnabled(que);
    bauto.setEnabled(que);
  }
  public void botPrimero(View v) {
    if (!cargandoelemento && pgn.registro!=-1) {
      if (mostrandoanalisis) {
        if (!analizando) botAnaPrimero(null);
      }
      else escenaInicial(true);
    }
  }
  public void botPrimeroTorneo(View v) {
    if (!analizando && mesatorneosel!=-1) {
        quitaFlechasAnalisis();
        cursoranalisis=0;
        anajugada.setText("");
        posicionInicialAnalisis();
        lddesde=-1;
        ldhasta=-1;
      calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
      marcaJugadasMesa();
      mesatorneo[mesatorneosel].refrescamesa();
    }
  }
  /**
   * Stepping back replays the line from its initial position up to the new cursor without
   * animation, because moves are not undone. At cursor 0 the saved position and the line's arrows
   * are restored instead.
   */
  public void botAtrasTorneo(View v) {
    if (!analizando && mesatorneosel!=-1) {
      quitaFlechasAnalisis();
      if (cursoranalisis!=0) {
        cursoranalisis--;
        if (cursoranalisis!=0) {
          posicionInicialAnalisis();
          for (int i=0; i<cursoranalisis; i++) mueveSinAnimacionJugadaTorneo(lineaseleccionada,i);
          anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis-1]);
          lddesde=desdeanalisis[lineaseleccionada][cursoranalisis-1];
          ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis-1];
        }
        else {
          recuperaSoloPosicion();
          anajugada.setText("");
          lddesde=-1;
          ldhasta=-1;
          calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
          marcaJugadasMesa();
        }
        mesatorneo[mesatorneosel].refrescamesa();
      }
    }
  }
  public void botAdelanteTorneo(View v) {
    torneoMovAdelante();
  }
  /**
   * Returns whether more moves remain after this one. It does not check analizando or the selected
   * table, so callers must guard those themselves.
   */
  private boolean torneoMovAdelante() {
    if (cursoranalisis<maxcursoranalisis[lineaseleccionada]) {
      quitaFlechasAnalisis();
      anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis]);
      lddesde=desdeanalisis[lineaseleccionada][cursoranalisis];
      ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis];
      mueveConAnimacionJugadaTorneo(lineaseleccionada,cursoranalisis);
      cursoranalisis++;
    }
    return cursoranalisis<maxcursoranalisis[lineaseleccionada];
  }
  public void botUltimoTorneo(View v) {
    if (!analizando && mesatorneosel!=-1 && cursoranalisis<maxcursoranalisis[lineaseleccionada]) {
      quitaFlechasAnalisis();
      int n= maxcursoranalisis[lineaseleccionada]-1;
      // Every move except the last is applied instantly. Only the final move is animated, and its
      // text and arrow are shown.
      for (int i=cursoranalisis; i<n; i++) mueveSinAnimacionJugadaTorneo(lineaseleccionada,i); // situa todas menos la última y luego la mueve con animación
      anajugada.setText(jugadaanalisis[lineaseleccionada][n]);
      lddesde=desdeanalisis[lineaseleccionada][n];
      ldhasta=hastaanalisis[lineaseleccionada][n];
      mueveConAnimacionJugadaTorneo(lineaseleccionada,n);
      cursoranalisis= maxcursoranalisis[lineaseleccionada];
    }
  }
  public void botAtras(View v) {
    if (mostrandoanalisis) {
      if (!analizando) botAnaAtras(null);
    }
    else jugAtras();
  }
  private void jugAtras() {
    if (!cargandoelemento && pgn.registro!=-1) {
      // Record 0 or a movant of -1 means there is nothing earlier, so a sound plays instead.
      if (regactual>0 && pgn.movant[regactual]!=-1) situaMV(pgn.movant[regactual]);
      else suena(0);
    }
  }
  public void botAdelante(View v) {
    if (mostrandoanalisis) {
      if (!analizando) botAnaAdelante(null);
    }
    else jugAdelante();
  }
  private void jugAdelante() {
    if (!cargandoelemento && pgn.registro!=-1) {
      if (pgn.movpos[regactual][pgn.varact[regactual]]!=-1) situaMV(pgn.movpos[regactual][pgn.varact[regactual]]);
      else suena(0);
    }
  }
  public void botUltimo(View v) {
    if (!cargandoelemento && pgn.registro!=-1) {
      if (mostrandoanalisis) {
        if (!analizando) botAnaUltimo(null);
      }
      else {
        if (pgn.ultreglp!=-1 && regactual!=pgn.ultreglp) situaMV(pgn.ultreglp);
        else if (pgn.ultreglp!=-1 && pgn.ultreglp!=0) suena(0); // suena si realmente hay partida
      }
    }
  }
  /**
   * Clears the 3D last-move highlight (umdesde=-1) for the start position or any record below 1.
   * Otherwise it loads the move's from/to squares from pgn and normalises them before requesting a
   * render.
   */
  private void MarcaUltMov() {
    if (regactual<1) {
      mesa3d.traza3d.umdesde=-1;
      mesa3d.requestRender();
    }
    else {
      int pieza=  pgn.movpieza[regactual];
      mesa3d.traza3d.umdesde=  pgn.movdesde[regactual];
      mesa3d.traza3d.umhasta= pgn.movhasta[regactual];
      // A from and to of 0 both means the record carries no move to mark, so the highlight is
      // turned off instead of drawing a0 to a0.
      if (mesa3d.traza3d.umdesde==0 && mesa3d.traza3d.umhasta==0) {
        mesa3d.traza3d.umdesde=-1;
        mesa3d.requestRender();
      }
      else {
        // A from-square of 64 is off the 0..63 board and marks castling. The to-value then selects
        // one of four fixed king moves: 0 gives 4 to 6, 1 gives 4 to 2, 2 gives 60 to 62, 3 gives
        // 60 to 58. Any other to-value leaves both squares untouched.
        if (mesa3d.traza3d.umdesde==64) {
          switch (mesa3d.traza3d.umhasta) {
            case 0: mesa3d.traza3d.umdesde= 4;  mesa3d.traza3d.umhasta= 6; break;
            case 1: mesa3d.traza3d.umdesde= 4;  mesa3d.traza3d.umhasta= 2; break;
            case 2: mesa3d.traza3d.umdesde= 60; mesa3d.traza3d.umhasta= 62; break;
            case 3: mesa3d.traza3d.umdesde= 60; mesa3d.traza3d.umhasta= 58; break;
            default: break;
          }
        }
        else if (pieza==1) { // Blanco y no es enroque
          // For pieza 1, a to-square above 63 is pulled back into the board by subtracting 8, 16
          // or 24 according to the band it falls in. For example, 66 becomes 58 and 82 becomes 58.
          // Values from 56 to 63 match no branch and stay as they are.
          if (mesa3d.traza3d.umhasta>55) {
            if      (mesa3d.traza3d.umhasta>79) mesa3d.traza3d.umhasta-= 24;
            else if (mesa3d.traza3d.umhasta>71) mesa3d.traza3d.umhasta-= 16;
            else if (mesa3d.traza3d.umhasta>63) mesa3d.traza3d.umhasta-= 8;
          }
        }
        else if (pieza==-1) { // Negro y no es enroque
          // For pieza -1 the bands sit at 88..95, 96..103 and 104 and up, and each is reduced into
          // 0..7. For example, 90 becomes 2 and 106 becomes 2. Values below 8 enter the outer test
          // but match no inner branch, so they are kept.
          if (mesa3d.traza3d.umhasta<8 || mesa3d.traza3d.umhasta>87) {
            if      (mesa3d.traza3d.umhasta>103) mesa3d.traza3d.umhasta-=104;
            else if (mesa3d.traza3d.umhasta>95) mesa3d.traza3d.umhasta-=96;
            else if (mesa3d.traza3d.umhasta>87) mesa3d.traza3d.umhasta-=88;
          }
        }
        mesa3d.requestRender();
      }
    }
  }
  /**
   * Same square normalisation as MarcaUltMov, but it writes the 2D arrow fields lddesde and
   * ldhasta and requests no render. Both methods must be kept in step so the 2D and 3D views mark
   * the same squares.
   */
  private void MarcaUltMov2D() {
    // Only lddesde is reset here, and ldhasta keeps its old value. -1 in lddesde is the marker for
    // no arrow.
    if (regactual<1) lddesde=-1;
    else {
      int pieza=  pgn.movpieza[regactual];
      lddesde=    pgn.movdesde[regactual];
      ldhasta=    pgn.movhasta[regactual];
      if (lddesde==0 && ldhasta==0) lddesde=-1;
      else {
        if (lddesde==64) {
          switch (ldhasta) {
            case 0: lddesde= 4;  ldhasta= 6; break;
            case 1: lddesde= 4;  ldhasta= 2; break;
            case 2: lddesde= 60; ldhasta= 62; break;
            case 3: lddesde= 60; ldhasta= 58; break;
            default: break;
          }
        }
        else if (pieza==1) { // Blanco y no es enroque
          if (ldhasta>55) {
            if      (ldhasta>79) ldhasta-= 24;
            else if (ldhasta>71) ldhasta-= 16;
            else if (ldhasta>63) ldhasta-= 8;
          }
        }
        else if (pieza==-1) { // Negro y no es enroque
          if (ldhasta<8 || ldhasta>87) {
            if      (ldhasta>103) ldhasta-=104;
            else if (ldhasta>95)  ldhasta-=96;
            else if (ldhasta>87)  ldhasta-=88;
          }
        }
      }
    }
  }
  /**
   * Entry [reg][0][0] holds the count, and entries 1..count each hold a value in [0] and a square
   * index in [1]. The square splits as fila=j/8 and columna=j%8, so 19 gives fila 2 and columna 3.
   * The grid is cleared only when the count is above zero, so with a count of 0 the previous
   * contents of fc stay in place.
   */
  private void defineFondos(Mesa m, int reg) {
    m.nfc= pgn.fdocas[reg][0][0];
    if (m.nfc>0) {
      int fila,columna;
      int j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.fc[columna][fila]=0;
      for (int i=0; i<m.nfc; i++) {
        j= pgn.fdocas[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        m.fc[columna][fila]= pgn.fdocas[reg][i+1][0];
      }
    }
  }
  /**
   * Same layout and clearing rule as defineFondos, applied to the marcos table and m.at.
   */
  private void defineMarcos(Mesa m, int reg) {
    m.nat= pgn.marcos[reg][0][0];
    if (m.nat>0) {
      int fila,columna;
      int j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.at[columna][fila]=0;
      for (int i=0; i<m.nat; i++) {
        j= pgn.marcos[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        m.at[columna][fila]= pgn.marcos[reg][i+1][0];
      }
    }
  }
  /**
   * Each source arrow has a colour in [0], an origin square in [1] and a target square in [2].
   * Slot [0][0] of each origin square counts its arrows, and arrow k is stored at index k. That
   * lets several arrows start from one square, with the count bounded by the array's third
   * dimension. Only these counters are zeroed, so stale arrow data beyond a count is ignored
   * rather than erased.
   */
  private void defineFlechas(Mesa m, int reg) {
    m.nld= pgn.dardos[reg][0][0];
    if (m.nld>0) {
      int fila,columna;
      int filad,columnad;
      int i,j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.ld[columna][fila][0][0]=0;
      for (i=0; i<m.nld; i++) {
        j= pgn.dardos[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        j=    pgn.dardos[reg][i+1][2];
        filad=j/8;
        columnad= j%8;
        m.ld[columna][fila][0][0]++;
        m.ld[columna][fila][m.ld[columna][fila][0][0]][0]= filad*8+columnad;
        m.ld[columna][fila][m.ld[columna][fila][0][0]][1]= pgn.dardos[reg][i+1][0];
      }
    }
  }
  public void botVuelve(View v) {
    salvaConfiguracion();
    zonaderecha.setDisplayedChild(0);
  }
  public void botFabrica(View v) {
    if (tipovista==0) {
      mAngleX=-45f;
      mAngleY= 0f;
      mAngleZ= 0f;
      eyeZ= -230;
      luzinvertida=false;
      configuramesa();
      // If render 0 is already selected, setSelection(0) would probably not fire the selection
      // listener, so selRender is called directly.
      if (ultrender==0) selRender(0);
      else cfgrender.setSelection(0);
    }
    else {
      vercoordenadas=false;
      mesa.vercoordenadas=vercoordenadas;
      cfgcoordenadas.setChecked(vercoordenadas);
      cfgtableros2d.setSelection(2);
      cfgpiezas2d.setSelection(0);
    }
  }
  public void botEliminaRender(View v) {
    // Render 0 cannot be deleted, so a message is shown instead of the confirm dialog.
    if (ultrender==0) muestraMensaje(0, String.format(Locale.US,Idioma.msg[Idioma.lengua][16],lista_renders[ultrender]),Idioma.msg[Idioma.lengua][23]); 
    else {
      AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
      alertDialog.setTitle(String.format(Locale.US,Idioma.msg[Idioma.lengua][16],lista_renders[ultrender]));
      alertDialog.setMessage(Idioma.msg[Idioma.lengua][19]);
      alertDialog.setIcon(R.drawable.elimina);
      alertDialog.setPositiveButton(Idioma.msg[Idioma.lengua][5], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          runOnUiThread(new Runnable() {
            public void run() {
              eliminaRender();
            }
          });
        dialog.cancel();
        }});
      alertDialog.setNegativeButton(Idioma.msg[Idioma.lengua][6], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
      }});
      alertDialog.show();
    }
  }
  public void botEditaRender(View v) {
    editaRender();
  }
  public void botSalvaRender(View v) {
    final EditText input= new EditText(this);
    new AlertDialog.Builder(this)
      .setTitle(Idioma.msg[Idioma.lengua][15])
      .setMessage(Idioma.msg[Idioma.lengua][20])
      .setView(input)
      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String nombre= input.getText().toString();
          nuevoRender(nombre);
        }
      })
      .setNegativeButton("Esc", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).show();
  }
}
