package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import java.util.Locale;

public class ChessPos3D extends Activity {
    public static boolean   mostrandoanalisis=false;    // Si está mostrando análisis
    private static float    d;                          // Densidad pixels actuales del dispositivo de Android
    private float           flistapartidas;             // Factor de escalado (ancho) para las listas de partidas
    private static PopupWindow vistainfo;               // Ventana emergente de información

    private boolean         animamov;

    private  Mesa mesa=null;
    // Variables del Panel General de Control
    public  PartidaPGN      pgn=new PartidaPGN();       // Partida cargada para reproducir o analizar
    public  int             regactual=-1;               // Registro actual de la partida
    private boolean         reproauto=false;            // En reproducción automatica
    private int             frecavanaut;                // Frecuencia reproducción automática
    public  static boolean  analizando=false;           // Si está analizando

    private static ProgressDialog esperaINterna;        // Diálogo Interno de espera mientras se genera la vista
    
    // Hilo de la reproducción automática: avanza jugadas hasta que termina o se detiene.
    private class HiloAuto extends Thread {
        @Override
        public void run() {
            // The loop runs until reproauto is cleared, either by another thread or below when no
            // move remains or an analysis starts; finAutomatico is always signalled once it exits.
            while(reproauto) {
                if(mostrandoanalisis==true) {
                    // While analysis is shown, moves advance only if no analysis is running; a
                    // running analysis stops the playback instead of waiting for it.
                    if(!analizando) { 
                        mueveAutomatico.sendEmptyMessage(0);
                        // mueveAutomatico runs the move on the handler's thread, so this loop
                        // polls every 60 ms until mesa reports the scroll has ended, then pauses
                        // 800 ms.
                        do {
                            try {sleep(60);} catch (InterruptedException e) { } // espera a que termine el desplazamiento
                        } while(mesa.desplazando==1);
                        try {sleep(800);} catch (InterruptedException e) { }
                    } else {
                        reproauto=false;
                    }
                } else {
                    // regactual must be a valid row of movpos; a -1 entry means the current
                    // variation has no next move, which ends automatic playback.
                    int reg=pgn.movpos[regactual][pgn.varact[regactual]];
                    if (reg!=-1) {
                        mueveAutomatico.sendEmptyMessage(0);
                        if (animamov) {
                            // The first call's result is discarded; only the second call, inside
                            // sleep, sets the pause that lets the piece animation finish before
                            // the next move is timed.
                            tiempoMovimiento(pgn.movpieza[reg],pgn.movdesde[reg],pgn.movhasta[reg]);
                            try {sleep(tiempoMovimiento(pgn.movpieza[reg],pgn.movdesde[reg],pgn.movhasta[reg]));} catch (InterruptedException e) { }
                        }
                        // frecavanaut is added after any animation time, so the gap between moves
                        // is animation plus this value in milliseconds.
                        try {sleep(frecavanaut);} catch (InterruptedException e) { }
                    } else {
                        reproauto=false;
                    }
                }
            }
            finAutomatico.sendEmptyMessage(0);
        }
    }
    private final Handler mueveAutomatico;
    private final Handler finAutomatico;

    private class FilaDatosListaPartidas {
        protected String fila;
        protected String evento;
        protected String blancas;
        protected String negras;  
        protected String fecha;
        protected String resultado;
        
        FilaDatosListaPartidas(String nf, String e, String b, String n, String f, String r) {
            this.fila=nf;
            this.evento=e;
            this.blancas=b;
            this.negras=n;
            this.fecha=f;
            this.resultado=r;
        }
        
        @Override
        public String toString() {
            // Fields are joined with "|" in column order: row, event, white, black, date, result.
            return fila+"|"+evento+"|"+blancas+"|"+negras+"|"+fecha+"|"+resultado;
        } 
    }

    // Adaptador de las filas de la lista de partidas
    private class AdaptadorListaPartidas extends ArrayAdapter<FilaDatosListaPartidas> {
        int resourcefila;

        public AdaptadorListaPartidas(Context context, int resource, List<FilaDatosListaPartidas> objects) {
            super(context,resource,objects);
            resourcefila=resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView colfila=null,colevento=null,colblancas=null,colnegras=null,colfecha=null,colresultado=null;
            // Freshly inflated rows are scaled once; recycled rows already carry that scaling, so
            // they only look up their columns again.
            if(convertView==null) {
                try {
                    String inflater=Context.LAYOUT_INFLATER_SERVICE;
                    LayoutInflater vi=(LayoutInflater)getSystemService(inflater);
                    convertView=vi.inflate(resourcefila, null);
                    colfila=(TextView)convertView.findViewById(R.id.colfila);
                    colevento=(TextView)convertView.findViewById(R.id.colevento);
                    colblancas=(TextView)convertView.findViewById(R.id.colblancas);
                    colnegras=(TextView)convertView.findViewById(R.id.colnegras);
                    colfecha=(TextView)convertView.findViewById(R.id.colfecha);
                    colresultado=(TextView)convertView.findViewById(R.id.colresultado);
                    
                    // Widths are base units scaled by flistapartidas, while the height is 32 dp
                    // converted to pixels; with d=2.0 every row is 64 px high.
                    escalaVista(colfila,40,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colevento,220,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colblancas,170,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colnegras,170,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colfecha,110,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colresultado,50,(int) (32.0f*d),flistapartidas,1.0f);
                    
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            } else {
                colfila=(TextView)convertView.findViewById(R.id.colfila);
                colevento=(TextView)convertView.findViewById(R.id.colevento);
                colblancas=(TextView)convertView.findViewById(R.id.colblancas);
                colnegras=(TextView)convertView.findViewById(R.id.colnegras);
                colfecha=(TextView)convertView.findViewById(R.id.colfecha);
                colresultado=(TextView)convertView.findViewById(R.id.colresultado);
            }
            // Every column is rewritten, so a recycled row never shows data from its earlier
            // position.
            FilaDatosListaPartidas filadato=getItem(position);
            colfila.setText(filadato.fila);
            colevento.setText(filadato.evento);
            colblancas.setText(filadato.blancas);
            colnegras.setText(filadato.negras);
            colfecha.setText(filadato.fecha);
            colresultado.setText(filadato.resultado);
            return(convertView);
        } 
    } 

    /**
     * The 3D objects load off the UI thread behind a non-cancelable progress dialog; creaVista
     * runs only after loading, on the UI thread.
     */
    private class leeObjetos3Dasincrono extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                esperaINterna=new ProgressDialog(ChessPos3D.this);
                esperaINterna.setTitle(Idioma.msg[Idioma.lengua][12]);
                esperaINterna.setMessage(Idioma.msg[Idioma.lengua][13]);
                esperaINterna.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                esperaINterna.setCancelable(false);
                esperaINterna.setIndeterminate(false);
                esperaINterna.setProgress(0);
                esperaINterna.setMax(100);
                esperaINterna.show();
            }catch(Exception e) { }
        }

        @Override
        protected Integer doInBackground(final Void... nada) {
            cargaObjetos3D();
            return(0);
        }
        
        @Override
        protected void onPostExecute(final Integer result) {
            // The dialog may be missing or already detached; a failure here must not stop
            // creaVista.
            try {
                esperaINterna.dismiss();
            }catch(Exception e) { }
            creaVista();
        }
    }

    private final Handler retiraEsperaExterna;

    /**
     * Holds two integers returned together by preparaAjusteNube; a is tested for 0 before an
     * adjustment is added.
     */
    private class Par{
        public int a;
        public int b;

        Par(int a, int b) {
            this.a=a;
            this.b=b;
        }
    }

    // Cliente web de la página de información: abre los enlaces en el navegador
    private class clientePaginaInfo extends WebViewClient {
        @Override // Proporciona control sobre el contenido
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The info popup is closed before the browser opens so it is not left over the
            // activity.
            if(vistainfo!=null) vistainfo.dismiss();
            Intent launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse(url));
            startActivity(launchBrowser);
            // Returning true keeps the link out of the WebView; it only opens externally.
            return(true);
        }

        @Override // Muestra los posibles errores
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            muestraMensaje(0,Idioma.msg[Idioma.lengua][39], 
                    String.format(Locale.US,Idioma.msg[Idioma.lengua][40], errorCode, description, failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class miClienteWeb extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // paginaHTMLCargada runs after every finished page load, including reloads.
            paginaHTMLCargada();
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Whether navigation stays in the WebView is decided by interceptaEnlaces.
            return(interceptaEnlaces(url));
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            muestraMensaje(0,Idioma.msg[Idioma.lengua][7],
                        String.format(Locale.US,"Error:", errorCode, description, failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // Hilo que descarga un texto de la nube: el índice (tipo 0) o un ajuste.
    public class solicitaTextoNube extends Thread {
        int tipo;
        String desde, nombre;
        
        public solicitaTextoNube(int tipo,String desde,String nombre) {
            this.tipo=tipo;
            this.desde=desde;
            this.nombre=nombre;
        }
        
        @Override
        public void run() {
            try {
                final byte[] recibido=Global.descargaBytesFTP(desde);
                // A null or empty download is handled as a failure; the message picks its title
                // from tipo.
                if(recibido!=null && recibido.length!=0) {
                    // Se prepara el ajuste
                    final Par par;
                    if(tipo==0) {
                        // The index needs no preparation, so a placeholder pair is used to keep
                        // par final for the runnable.
                        par=new Par(-1,-1);
                    } else {
                        // Preparation runs on this download thread; only adding the result is done
                        // on the UI thread.
                        par=preparaAjusteNube(nombre,recibido);
                    }
                    
                    // The external wait is withdrawn before the result is shown, on both success
                    // and failure paths.
                    retiraEsperaExterna.sendEmptyMessage(0);
                    // Los comandos siguientes deben ejecutarse en el UIThread
                    ChessPos3D.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(tipo==0) {
                                muestraIndiceNube(recibido);
                            } else {
                                // The adjustment is added only when preparation returned a equal
                                // to 0, with b passed on.
                                if(par.a==0) {
                                    incorporaAjusteNube(nombre,par.b);
                                }
                            }
                        }
                    });
                } else {
                    retiraEsperaExterna.sendEmptyMessage(0);
                    muestraMensaje(0,
                        Idioma.msg[Idioma.lengua][tipo==0 ? 25:36],
                            String.format(Locale.US,Idioma.msg[Idioma.lengua][27],nombre));
                }
            }catch(Exception e) { }
        }  
    }

    // Hilo que descarga y almacena un fichero de la nube
    public class solicitaFicheroNube extends Thread {
        String desde,destino;
        File directorio;

        public solicitaFicheroNube(String desde,File directorio, String destino) {
            this.desde=desde;
            this.directorio=directorio;
            this.destino=destino;
        }

        @Override
        public void run() {
            try {
                File ft=new File(directorio,destino);
                // An earlier file with the same name is deleted first, so a failed download cannot
                // leave the old copy looking like the new one.
                if(ft.exists()) ft.delete();    // Borra por si existe
                int res=Global.descargaFicheroFTP(desde,directorio,destino);
                retiraEsperaExterna.sendEmptyMessage(0);
                // A result below 1 counts as a failed download.
                if(res<1) {
                    muestraMensaje(0,String.format(Locale.US,Idioma.msg[Idioma.lengua][29],destino),
                            Idioma.msg[Idioma.lengua][30]); 
                } else {
                    muestraMensaje(0,String.format(Locale.US,Idioma.msg[Idioma.lengua][29],destino),
                            String.format(Locale.US,Idioma.msg[Idioma.lengua][31],"chesspos3d","downloads")); 
                }
            }catch(Exception e) { }
        }
    }
}
