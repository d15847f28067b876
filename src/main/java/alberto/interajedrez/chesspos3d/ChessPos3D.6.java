package alberto.interajedrez.chesspos3d;

import alberto.interajedrez.chesspos3d.objetos.Marco;
import alberto.interajedrez.chesspos3d.objetos.Pieza;
import alberto.interajedrez.chesspos3d.objetos.Plano;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChessPos3D extends Activity {
    private static Spinner cfgidioma; private static CheckBox cfgcoordenadas, cbultjugada, cbsonido;
    private static TextView cfg_rotvelocidad, cfg_rottamfuente, cfg_rotrender, cfg_rotmarco, cfg_rottablero,
            cfg_rotfondo, cfg_rottableros2d, cfg_rotpiezas2d, cfg_rotmodelos, cfg_rotmaterialb, cfg_rotmaterialn,
            cfg_rotluz, cfg_pesodir, cfg_pesopun, cfg_ratenua;
    private static CheckBox usartexturamarco, rluzambiente, rluzdifusa, rluzdirecta;
    private static String []lista_texturaspiezas, lista_tableros2d, lista_piezas2d;
    private static ArrayAdapter<String> adtexturaspiezasb, adtexturaspiezasn, adtableros2d, adpiezas2d;
    private static int anchopantalla, altopantalla, anchozonaderecha, anchopaneltorneo, ladomesa;
    private static float d;
    public static int tipovista;
    private static int NPANELESTORNEO;
    private static View []panelmesatorneo;
    public ImageView imgvolante, imgvolantetorneo;
    private Mesa mesa;
    private float fanchotxt = 1.0f;

    private void escalaDisposicion() {
        vista.getLocationOnScreen(posicionvista);
        anchopantalla = vista.getWidth(); altopantalla = vista.getHeight();
        anchozonaderecha = zonaderecha.getWidth();
        // Heights scale against a 616-unit reference: a 1232-pixel-tall view gives fy = 2.0, and
        // the main board is then laid out at 616x616 times that factor.
        float fy = altopantalla / 616.0f;
        ladomesa = reajusaDimMmesa(616,616,fy);
        mesa.escalaComponentesMesa(616,616,fy);
        imgvolante.getLayoutParams().width = Mesa.dim_pieza;
        imgvolante.getLayoutParams().height = Mesa.dim_pieza;
        // The tournament panels use a taller 712-unit reference, so at the same 1232-pixel height
        // fy becomes about 1.73.
        fy = altopantalla / 712.0f;
        // The small boards get 96 dp less height, leaving room for the two player-name rows of 48
        // dp each. With d = 2 and a 1232-pixel view this gives (1232 - 192) / 616, about 1.69.
        fmesita = (altopantalla-96.0f*d) / 616.0f;
        // The name fields are as wide as the small board minus one 96 dp band, so they are set
        // with fx = 1 and this value is already in pixels.
        int lm = (int)(616.0f*fmesita - 96.0f*d);
        anchopaneltorneo = (int)(712.0f*fy);
        // Mesita reads its owner and starts before any image set or scale is applied to it, so
        // these three lines must stay in this order.
        Mesita.principal = this; Mesita.Inicia();
        Mesita.selImgTablero(mesa.juegotabl); Mesita.selImgPiezas(mesa.juegopzas);
        Mesita.escalaComponentesMesa(616,616,fmesita);
        float fylateral=d;
        // The side controls stay at plain density until the view is shorter than 464 dp. Below
        // that, 128 dp is reserved and the remaining height is shared over a 336 dp reference.
        if(altopantalla<464.0f*d)
            fylateral = ((altopantalla-128.0f*d)/(336.0f*d))*d;
        for(int i=0;i<NPANELESTORNEO;i++) {
            ajustaVistaOrig(panelmesatorneo[i],712,712,fy, fy);
            ajustaVistaOrig(mesatorneo[i],616,616,fmesita,fmesita);
            ajustaVistaOrig(blancasmesatorneo[i],lm,48,1,d);
            ajustaVistaOrig(negrasmesatorneo[i],lm,48,1,d);
            ajustaVistaOrig(selmesatorneo[i],48,48,d,d);
            ajustaVistaOrig(turnonegras[i],48,48,d,d);
            ajustaVistaOrig(turnoblancas[i],48,48,d,d);
            ajustaVistaOrig(runtorneo[i],48,48,d,d);
            ajustaVistaOrig(nummesatorneo[i],48,48,d,d);
            ajustaVistaOrig(ecortoblancastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(elargoblancastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(ecortonegrastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(elargonegrastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(rcaptorneo[i],86,96,d,fylateral); ajustaVistaOrig(captorneo[i],86,48,d,fylateral);
            iniPanelTorneo(i);
            // Each small board starts empty and inactive after being resized. iniPanelTorneo also
            // turns off its controls.
            mesatorneo[i].sinPiezas();
        }
        imgvolantetorneo.getLayoutParams().width = Mesita.dim_pieza;
        imgvolantetorneo.getLayoutParams().height = Mesita.dim_pieza;
        // The 2D/3D switch is applied last, once every view it may show has its final size.
        vista2D3D(tipovista);
    }
    private void iniPanelTorneo(int i) {
        mesatorneo[i].estaactiva=false; mesatorneo[i].moviendo=false; mesatorneo[i].componiendo=false;
        mesatorneo[i].piezaseleccionada=0; mesatorneo[i].colorcomponiendo=0;
        habilitaTorneo(i,false);
        selmesatorneo[i].setImageResource(R.drawable.mesatorneoinactiva);
        nummesatorneo[i].setBackgroundColor(Color.TRANSPARENT);
    }
    private static final String []lista_paises0;
    private static final String []lista_paises1;
    private static String []lista_paises;
    private static ArrayAdapter<String> adpaises;
    private static int juegopzas3d;

    private static Mesa3D mesa3d;
    private final int []posicionvista;
    private static ViewGroup vista;
    private float mAngleX, mAngleY, mAngleZ, eyeZ;
    private boolean luzinvertida, contrasteM, contrasteB, contrasteN;
    private float fmesita;

    private void configuramesa() {
        // umdesde = -1 clears the square stored for the last move, so a fresh table shows no
        // last-move mark even when marcarultmov is set.
        mesa3d.traza3d.umdesde = -1;
        mesa3d.traza3d.marcarultmov = marcarultmov;
        mesa3d.traza3d.setAngle(0,mAngleX); mesa3d.traza3d.setAngle(1,mAngleY);
        mesa3d.traza3d.setAngle(2,mAngleZ);
        mesa3d.traza3d.setEyeZ(eyeZ); mesa3d.traza3d.luzinvertida = luzinvertida;
    }
    private float[] colFondo, materialMarco, materialB, materialN;
    private boolean usarTexMarco, usarLuzA, usarLuzD, usarLuzP;
    private String nbtexturatablero, nbtexturapiezasb, nbtexturapiezasn;
    private float pesoLuzAmbiente, pesoLuzD, vectorLuzXD, vectorLuzYD, vectorLuzZD,
            pesoLuzP, vectorLuzXP, vectorLuzYP, vectorLuzZP, atenuacionLuzP;

    private void configuraRender() {
        // The model set is checked before the materials and textures are pushed, so the render
        // that follows uses the pieces currently selected.
        cargaPiezas3D();
        mesa3d.traza3d.setFondo(0,colFondo[0]); mesa3d.traza3d.setFondo(1,colFondo[1]);
        mesa3d.traza3d.setFondo(2,colFondo[2]);
        mesa3d.traza3d.usarTexMarco = usarTexMarco;
        mesa3d.traza3d.setMaterialMarco(0,materialMarco[0]);
        mesa3d.traza3d.setMaterialMarco(1,materialMarco[1]);
        mesa3d.traza3d.setMaterialMarco(2,materialMarco[2]);
        mesa3d.traza3d.contrasteM = contrasteM;
        mesa3d.traza3d.setTexturaTablero(nbtexturatablero);
        mesa3d.traza3d.setTexturaPiezasBlancas(nbtexturapiezasb);
        mesa3d.traza3d.setTexturaPiezasNegras(nbtexturapiezasn);
        // The material sends white's three components and then black's three as one array, white
        // first.
        float vm[] = { materialB[0],materialB[1],materialB[2],materialN[0],materialN[1],materialN[2] };
        mesa3d.traza3d.setMaterial(vm);
        mesa3d.traza3d.contrasteB = contrasteB; mesa3d.traza3d.contrasteN = contrasteN;
        mesa3d.traza3d.usarLuzA = usarLuzA; mesa3d.traza3d.setLuzAmbiente(pesoLuzAmbiente);
        mesa3d.traza3d.usarLuzD = usarLuzD; mesa3d.traza3d.setPesoLuzDifusa(pesoLuzD);
        mesa3d.traza3d.setLuzXD(vectorLuzXD); mesa3d.traza3d.setLuzYD(vectorLuzYD);
        mesa3d.traza3d.setLuzZD(vectorLuzZD);
        mesa3d.traza3d.usarLuzP = usarLuzP; mesa3d.traza3d.setPesoLuzDirecta(pesoLuzP);
        mesa3d.traza3d.setLuzXP(vectorLuzXP); mesa3d.traza3d.setLuzYP(vectorLuzYP);
        mesa3d.traza3d.setLuzZP(vectorLuzZP); mesa3d.traza3d.atenuacion = atenuacionLuzP;
        // requestRender is called once, after all values are set, so a single frame shows the
        // whole new configuration.
        mesa3d.requestRender();
    }

    private void cambioIdiomaCfg() {
        cfgidioma.setPrompt(Idioma.rot[Idioma.lengua][0]);
        switch(Idioma.lengua) {
            // The lists are overwritten in place, not replaced, because the adapters hold these
            // same arrays. Any language other than 0 or 1 keeps the previous texts.
            case 0: System.arraycopy(lista_paises0, 0, lista_paises, 0, lista_paises0.length); break;
            case 1: System.arraycopy(lista_paises1, 0, lista_paises, 0, lista_paises1.length); break;
            default: break;
        }
        adpaises.notifyDataSetChanged();
        switch(Idioma.lengua) {
            case 0: System.arraycopy(lista_tableros2d0, 0, lista_tableros2d, 0, lista_tableros2d0.length); break;
            case 1: System.arraycopy(lista_tableros2d1, 0, lista_tableros2d, 0, lista_tableros2d1.length); break;
            default: break;
        }
        adtableros2d.notifyDataSetChanged();
        switch(Idioma.lengua) {
            case 0: System.arraycopy(lista_piezas2d0, 0, lista_piezas2d, 0, lista_piezas2d0.length); break;
            case 1: System.arraycopy(lista_piezas2d1, 0, lista_piezas2d, 0, lista_piezas2d1.length); break;
            default: break;
        }
        adpiezas2d.notifyDataSetChanged();
        cbsonido.setText(Idioma.rot[Idioma.lengua][1]);
        cbultjugada.setText(Idioma.rot[Idioma.lengua][2]);
        cfg_rotvelocidad.setText(Idioma.rot[Idioma.lengua][5]);
        cfg_rottamfuente.setText(Idioma.rot[Idioma.lengua][7]);
        cfg_rotrender.setText(Idioma.rot[Idioma.lengua][14]);
        cfg_rotfondo.setText(Idioma.rot[Idioma.lengua][20]);
        cfg_rotmarco.setText(Idioma.rot[Idioma.lengua][15]); usartexturamarco.setText(Idioma.rot[Idioma.lengua][16]);
        cfg_rottablero.setText(Idioma.rot[Idioma.lengua][17]); cfg_rotmodelos.setText(Idioma.rot[Idioma.lengua][24]);
        cfg_rotmaterialb.setText(Idioma.rot[Idioma.lengua][22]); cfg_rotmaterialn.setText(Idioma.rot[Idioma.lengua][23]);
        cfg_rotluz.setText(Idioma.rot[Idioma.lengua][8]);
        rluzambiente.setText(Idioma.rot[Idioma.lengua][11]); rluzdifusa.setText(Idioma.rot[Idioma.lengua][6]);
        cfg_pesodir.setText(Idioma.rot[Idioma.lengua][9]); rluzdirecta.setText(Idioma.rot[Idioma.lengua][10]);
        cfg_pesopun.setText(Idioma.rot[Idioma.lengua][9]); cfg_ratenua.setText(Idioma.rot[Idioma.lengua][12]);
        cfgcoordenadas.setText(Idioma.rot[Idioma.lengua][4]);
        cfg_rottableros2d.setText(Idioma.rot[Idioma.lengua][19]);
        cfg_rotpiezas2d.setText(Idioma.rot[Idioma.lengua][18]);
        // Entry 0 of the piece-texture list is a translated label, so both adapters built on this
        // list are refreshed.
        lista_texturaspiezas[0]=Idioma.rot[Idioma.lengua][21];
        adtexturaspiezasb.notifyDataSetChanged(); adtexturaspiezasn.notifyDataSetChanged();
    }

    /**
     * This returns the density factor that fits a box of ancho x alto dp plus its margins inside
     * the view. It is plain d when both sides fit. Otherwise it is scaled by the ratio of the side
     * that overflows, or by the smaller ratio when both overflow. For example, a 1000-pixel need
     * in a 800-pixel width gives 0.8*d.
     */
    private float factorEscalaVista(int ancho,int alto,int mizq,int mdcha,int msup,int minf) {
        int anchod = (int)(ancho*ChessPos3D.d);
        int altod = (int)(alto*ChessPos3D.d);
        int mizqd = (int)(mizq*ChessPos3D.d);
        int mdchad = (int)(mdcha*ChessPos3D.d);
        int msupd = (int)(msup*ChessPos3D.d);
        int minfd = (int)(minf*ChessPos3D.d);
        float d = ChessPos3D.d;
        // The comparison is strict, so a box that exactly fills one side falls to the else branch.
        // There, the side that does not overflow gives a ratio of 1.
        if( (mizqd+anchod+mdchad) < anchopantalla && (msupd+altod+minfd) < altopantalla ) d = ChessPos3D.d;
        else {
            float fx = (float)anchopantalla / (float)(mizqd+anchod+mdchad);
            float fy = (float)altopantalla / (float)(msupd+altod+minfd);
            if( (mizqd+anchod+mdchad) > anchopantalla && (msupd+altod+minfd) > altopantalla )
                d = Math.min(fx,fy)*ChessPos3D.d;
            else
                if( (mizqd+anchod+mdchad) > anchopantalla ) d = fx*ChessPos3D.d;
                else d = fy*ChessPos3D.d;
        }
        return d;
    }
    /**
     * A size of -1 keeps the current layout size. Padding is always rescaled by the factors.
     * Calling this twice on one view scales its padding twice.
     */
    private void ajustaVista(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        if(ancho!=-1) params.width = ancho;
        if(alto!=-1) params.height = alto;
        b.setLayoutParams(params);
        int left = (int)(b.getPaddingLeft() * fx);
        int right = (int)(b.getPaddingRight() * fx);
        int top = (int)(b.getPaddingTop() * fy);
        int bottom = (int)(b.getPaddingBottom() * fy);
        b.setPadding(left,top,right,bottom);
    }
    private void escalaVista(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.width = (int)(ancho*fx); params.height = (int)(alto*fy);
        b.setLayoutParams(params);
        int left = (int)(b.getPaddingLeft() * fx);
        int right = (int)(b.getPaddingRight() * fx);
        int top = (int)(b.getPaddingTop() * fy);
        int bottom = (int)(b.getPaddingBottom() * fy);
        b.setPadding(left,top,right,bottom);
        // Text is only shrunk, never enlarged: the text-size factor applies only when fanchotxt is
        // below 1, with a margin for rounding. EditText is a subclass of TextView, so the first
        // branch already covers it.
        if(fanchotxt<0.99f) {
            if (b instanceof TextView) ((TextView)b).setTextSize(TypedValue.COMPLEX_UNIT_PX,((TextView)b).getTextSize()*fanchotxt);
            else {
                if (b instanceof EditText) ((EditText)b).setTextSize(TypedValue.COMPLEX_UNIT_PX,((EditText)b).getTextSize()*fanchotxt);
            }
        }
    }
    private void ajustaVistaOrig(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.width = (int)(ancho*fx); params.height = (int)(alto*fy);
        b.setLayoutParams(params);
    }
    private void ajustaVistaOrigAlto(View b,int alto,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.height = (int)(alto*fy);
        b.setLayoutParams(params);
    }
    private void ajustaTextViewOrig(TextView b,int ancho,int alto,float fx,float fy,float nlineas) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        // The width is touched only when fx differs from 1. This keeps match_parent or
        // wrap_content widths at 1.0 scale.
        if(fx<0.999f || fx>1.001f) params.width = (int)(ancho*fx);
        int y = (int)(alto*fy);
        params.height = y;
        b.setLayoutParams(params);
        int textsize = (int)b.getTextSize();
        // The text is capped at 85% of one line's share of the new height. For example, a height
        // of 120 over 2 lines caps it at 51 px. Larger text is never made bigger.
        int nts = (int)((y/nlineas)*0.85f);
        if( nts<textsize ) b.setTextSize(TypedValue.COMPLEX_UNIT_PX,nts);
    }

    private static ViewSwitcher zonaderecha;
    public static boolean marcarultmov;
    public void redimensiona(float escalapellizco) {
        ViewGroup.LayoutParams layoutParams = zonaderecha.getLayoutParams();
        // The right-hand pane takes the pinched width and the 3D view gets the rest. The layout
        // params of zonaderecha are changed in place without setLayoutParams.
        int x = (int)(anchozonaderecha*escalapellizco);
        layoutParams.width = x;
        layoutParams = mesa3d.getLayoutParams();
        layoutParams.width = anchopantalla-x;
        mesa3d.setLayoutParams(layoutParams);
    }
    public void muestraMensaje(int icono, String titulomsg, String msg) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so it closes only through its single button. Icon -1 shows
        // no icon, 0 shows a warning, and any other value shows the error icon.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(titulomsg);
        alertDialog.setMessage(msg);
        switch(icono) {
            case -1: break;
            case 0: alertDialog.setIcon(R.drawable.aviso); break;
            default: alertDialog.setIcon(R.drawable.erroricono); break;
        }
        alertDialog.setPositiveButton(Idioma.rot[Idioma.lengua][3], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) { dialog.cancel(); }
        });
        // The builder may be filled on any thread, but show runs on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() { alertDialog.show(); }
        });
    }
    /**
     * Returns true only when the whole raw resource was copied and both streams closed without
     * error. An IOException leaves false, and a partial file may remain at destino.
     */
    private boolean copiaMuestra(int idfuente, File destino) {
        boolean completo=false;
        InputStream fuente = getResources().openRawResource(idfuente);
        BufferedInputStream rs = null; BufferedOutputStream ws = null;
        try {
            byte[] buf = new byte[32768];
            rs = new BufferedInputStream(fuente); ws = new BufferedOutputStream(new FileOutputStream(destino));
            while (true) {
                // Stops when read returns -1 at the end of the stream. It also stops on 0, which a
                // blocking stream returns only for an empty buffer.
                int n = rs.read(buf); if (n <= 0) break; ws.write(buf, 0, n);
            }
            ws.flush(); ws.close(); rs.close(); completo=true;
        } catch (IOException e) {
        } finally {
            if (ws != null) { try { ws.close(); } catch (IOException e) { } }
            if (rs != null) { try { rs.close(); } catch (IOException e) { } }
        }
        return completo;
    }

    public static Plano mTablero, mReverso;
    public static Marco mMarco;
    public static final Pieza mPieza[];
    private static int juegopzas3dult;
    private static ProgressDialog esperaINterna;
    private static int[][]idpiezas;
    private void prepara3D() { tareaasincronaleepiezas3d = new leeObjetos3Dasincrono().execute(); }
    private static AsyncTask<Void, Void, Integer> tareaasincronaleepiezas3d;
    private void cargaObjetos3D() {
        // The board, its back face and the frame are built only once and then kept in static
        // fields across instances. The pieces can be reloaded later through cargaPiezas3D.
        if(mTablero==null)
            mTablero = new Plano(45.6f,45.6f,0.0f);
        if(mReverso==null)
            mReverso = new Plano(45.6f,45.6f,-0.4f);
        if(mMarco==null) mMarco = new Marco("marco3d",this,R.raw.marco3d, false, false);
        cargaPiezas3D();
        // Progress is set to 100 only after the models have loaded. An exception in the loaders
        // skips it.
        esperaINterna.setProgress(100);
    }
    // Reloads the six 3D piece models only when the selected set has changed
    private void cargaPiezas3D() {
        if(juegopzas3d!=juegopzas3dult) {
            juegopzas3dult=juegopzas3d;
            // idpiezas is indexed by piece kind first and by set second. The six models are
            // replaced together, so a mix of sets never shows.
            for(int i=0; i<6; i++) mPieza[i] = new Pieza(this,idpiezas[i][juegopzas3d]);
        }
    }
    private static final String []lista_tableros2d0;
    private static final String []lista_tableros2d1;
    private static final String []lista_piezas2d0;
    private static final String []lista_piezas2d1;
    private static ImageView []selmesatorneo;

    private static Mesita mesatorneo[];
    private static EditText blancasmesatorneo[], negrasmesatorneo[];
    private static CheckBox turnonegras[], turnoblancas[];
    private static ImageView runtorneo[];
    private static CheckBox ecortoblancastorneo[], elargoblancastorneo[], ecortonegrastorneo[], elargonegrastorneo[];
    private static TextView rcaptorneo[];
    private static EditText captorneo[];
    private static TextView nummesatorneo[];
}
