package alberto.interajedrez.chesspos3d;
import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChessPos3D extends Activity {

	public PartidaPGN pgn = new PartidaPGN();
	private final String [] figurinunicode ={"&#9819;","&#9818;","&#9820;","&#9821;","&#9822;","&#9823;" };
	private int vartamfuente;
	private int lzonumneg;
	private int lzonumcolor;
	private int lzojlpneg;
	private int lzojlpcolor;
	private int lzojvarcolor;
	private int lzonumnegv;
	private int lzonumcolorv;
	private int lzojvarneg;
	private float zoom;

	private static WebView wb;

	private static boolean cargandoelemento=false;
	private String baseweb;

	private static ListView listaficherosnube;
	private static String [] nbficherosnube;
	private static int [] tpficherosnube;

	private static SimpleAdapter arrayAdapterListaFicheros;
	private static final String []  nombresColumnasNube;
	private static ArrayList<HashMap<String, String>> datoslistanube;

	private void relacionFicherosNube(byte [] b) {
		String datos;
		String [] vdatos;
		String [] campos;
		String cod;
		HashMap<String, String> filamap;
		
		datoslistanube.clear();
		
		if (b.length>2 && b[0]==(byte)0xef && b[1]==(byte)0xbb && b[2]==(byte)0xbf)
			cod="UTF-8";
		else
			cod="windows-1252";
		try {
			datos=new String(b,cod);
		} catch (UnsupportedEncodingException e1) {
			tpficherosnube=new int[0];
			nbficherosnube=new String[0];
			arrayAdapterListaFicheros.notifyDataSetChanged();
			e1.printStackTrace();
			return;
		}
		if (datos.startsWith("\uFEFF"))
			datos=datos.substring(1);
		vdatos=datos.split("\n");
		int n=vdatos.length;
		while (n>0 && vdatos[n-1].trim().length()==0) n--;

		tpficherosnube=new int[n];
		nbficherosnube=new String[n];
		for (int i=0;i<n;i++){
			datos=vdatos[i];
			campos=datos.split("\\|");
			filamap=new HashMap<String, String>();
			filamap.put(nombresColumnasNube[0],campos[0]);
			tpficherosnube[i]=Integer.parseInt(campos[1]);
			switch (tpficherosnube[i]) {
			case 0:
				filamap.put(nombresColumnasNube[1], Idioma.msg[Idioma.lengua][32]);
				break;
			default:
				filamap.put(nombresColumnasNube[1], Idioma.msg[Idioma.lengua][33]);
				break;
			}
			if (tpficherosnube[i]==0)
				switch (Integer.parseInt(campos[2])) {
				case 0:
					filamap.put(nombresColumnasNube[2], Idioma.msg[Idioma.lengua][34]);
					break;
				default:
					filamap.put(nombresColumnasNube[2], Idioma.msg[Idioma.lengua][35]);
					break;
				}
			else
				filamap.put(nombresColumnasNube[2], "--");
			nbficherosnube[i]=campos[3];
			filamap.put(nombresColumnasNube[3], campos[3]);
			filamap.put(nombresColumnasNube[4], campos[4]);
			datoslistanube.add(filamap);
		}
		arrayAdapterListaFicheros.notifyDataSetChanged();
		if (n>0)
			listaficherosnube.setSelection(0);
	}

	// Interpreta un texto con una partida en formato PGN y, si es válida, la visualiza
	private int visualizaPartida(String nb) {
		int ret;
		String salida;
		String paginaadaptada;

		cargandoelemento=true;

		ret=pgn.interpretaPGN(nb,1,1,1,0,0,Idioma.lengua);
		if (ret<0){ // Partida no válida
			salida=String.format(Locale.US,"<p align='center'>Error %d al interpretar la partida</p>",ret);
			borraWB(salida);
			muestraMensaje(0,"PGN",String.format("Error %d %s",pgn.errnum,pgn.errmsg));
			cargandoelemento=false;
			return -1;
		}
		if (pgn.movPartida.length()==0){
			salida="<p align='center'>No hay movimientos</p>";
			borraWB(salida);
			muestraMensaje(0,"PGN","No hay movimientos");
			cargandoelemento=false;
			return -1;
		} 
		try {
		salida=conviertePgnAHtml(pgn.movPartida);
		if (salida.length()==0){
			salida="<p align='center'>Error al convertir la página</p>";
			borraWB(salida);
			cargandoelemento=false;
			return -1;
		}
		paginaadaptada=(new PaginaVisor(this,pgn)).adaptaEmbebidas(true, salida, " href=\"http://J%d\">");
		wb.loadDataWithBaseURL(baseweb, paginaadaptada, "text/html", "UTF-8", "about:blank");
		} catch (Exception e1) {
			cargandoelemento=false;
			return -1;
		}
		return 0;
	}

	// =====================================================================
	// Convierte PGN a Html
	// =====================================================================
	private String conviertePgnAHtml(String smov) {
		int i,j,lp,salta,finvariante;
		boolean fintagspan;
		String cs;
		StringBuilder s=new StringBuilder();

		s.append(EtqHTML.HTMLCL);

		s.append(EtqHTML.HEADCL);
		// Titulo
		s.append(EtqHTML.TITLE);
		s.append("Partida");
		s.append(EtqHTML.FTITLE);
		// Metas
		s.append(String.format(EtqHTML.METACT, "text/html; charset=windows-1252"));
		s.append(String.format(EtqHTML.METACLES, "es"));
		s.append(EtqHTML.METAGEN);
		//=============================================
		// Fuente chessmeridaregular
		//=============================================
		s.append(incluyeFuente());
		// Estilos
		s.append(EtqHTML.STYLETCL);

		s.append(String.format(EtqHTML.CSSdeffgjug, "\"chessmeridaregular\"; line-height:100%;"));
		s.append(String.format(EtqHTML.CSSdeffgdia, "\"chessmeridaregular\"; line-height:100%;"));

		s.append(String.format(EtqHTML.CSStj,"Verdana",12,cadHex(ponColor(lzojlpcolor)),
				(lzojlpneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSStv,"Verdana",12,cadHex(ponColor(lzojvarcolor)),
				(lzojvarneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSnj,"Verdana",12,cadHex(ponColor(lzonumcolor)),
				(lzonumneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSnv,"Verdana",12,cadHex(ponColor(lzonumcolorv)),
				(lzonumnegv==1)?EtqHTML.CSSneg:""));

		s.append(String.format(EtqHTML.CSSfun,14));
		s.append(String.format(EtqHTML.CSSfuntxt,14));

		s.append(String.format(EtqHTML.CSSj,"Verdana",12,cadHex(ponColor(lzojlpcolor)),
				(lzojlpneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSv,"Verdana",12,cadHex(ponColor(lzojvarcolor)),
				(lzojvarneg==1)?EtqHTML.CSSneg:""));

		s.append(String.format(EtqHTML.CSSnr,"Verdana",12,cadHex(ponColor(11))));

		s.append(String.format(EtqHTML.CSStc,"Verdana",12));

		s.append(String.format(EtqHTML.CSSbody,"Verdana",12));

		s.append(String.format(EtqHTML.CSStable,"Verdana",12));

		s.append(EtqHTML.FSTYLECL);
		// Script
		s.append(EtqHTML.SCRIPTJCL);
		s.append(incluyeScrollElemento());
		s.append(incluyeZoom());
		s.append(EtqHTML.FSCRIPTCL);

		s.append(EtqHTML.FHEADCL);

		s.append(EtqHTML.BODYCL);

		// Cabecera
		s.append(EtqHTML.PCL); // Abre parrafo
		if (!pgn.white.equals("?") || !pgn.black.equals("?")){
			s.append(EtqHTML.B); // Abre negrita

			s.append(textoHtml(pgn.white));
			if (pgn.whiteelo.length()>0 && !pgn.whiteelo.equals("?"))
				s.append(String.format(" (%s)",textoHtml(pgn.whiteelo)));

			s.append(String.format(" - %s",textoHtml(pgn.black)));
			if (pgn.blackelo.length()>0 && !pgn.blackelo.equals("?"))
				s.append(String.format(" (%s)",textoHtml(pgn.blackelo)));

			s.append(EtqHTML.FB); // Cierra negrita
			s.append(EtqHTML.BRCL); // Salto de línea
		}
		if (pgn.round.length()>0 && !pgn.round.equals("?")){
			if (pgn.date.length()>0 && !pgn.date.equals("?"))
				s.append(String.format("%s %s r: %s",textoHtml(pgn.date),textoHtml(pgn.event),textoHtml(pgn.round)));
			else
				s.append(String.format("%s r: %s",textoHtml(pgn.event),textoHtml(pgn.round)));
			s.append(EtqHTML.BRCL); // Salto de línea
		} else {
			if (pgn.event.length()>0 && !pgn.event.equals("?")){
				if (pgn.date.length()>0 && !pgn.date.equals("?")){
					s.append(String.format("%s %s",textoHtml(pgn.date),textoHtml(pgn.event)));
					s.append(EtqHTML.BRCL); // Salto de línea
				} else if (pgn.event.length()>0 && !pgn.event.equals("?")){
					s.append(String.format("%s",textoHtml(pgn.event)));
					s.append(EtqHTML.BRCL); // Salto de línea
				}
			} else
				if (pgn.date.length()>0 && !pgn.date.startsWith("?")){
					s.append(textoHtml(pgn.date));
					s.append(EtqHTML.BRCL); // Salto de línea
				}
		}
		if (pgn.site.length()>0 && !pgn.site.equals("?")) {
			s.append(String.format("%s %s ",textoHtml(pgn.eco),textoHtml(pgn.site)));
			s.append(EtqHTML.BRCL); // Salto de línea
		} else {
			if (pgn.eco.length()>0 && !pgn.eco.equals("?")){
				s.append(textoHtml(pgn.eco));
				s.append(EtqHTML.BRCL); // Salto de línea
			}
		}

		if (pgn.annotator.length()>0 && !pgn.annotator.equals("?")){
			s.append(Idioma.msg[Idioma.lengua][14]);
			s.append(textoHtml(pgn.annotator));
			s.append(EtqHTML.BRCL); // Salto de línea
		}
		s.append(EtqHTML.FPCL); // Cierra parrafo

		s.append(EtqHTML.HTMLESP[6]);
		s.append("\n");
		s.append(EtqHTML.HRCL); // Línea horizontal

		s.append(EtqHTML.PALEFT); // Abre parrafo

		// 0 INICIO ETIQUETA TESTO NEGRO
		// 1 FIN ETIQ TEXTO
		// 2 INICIO ETIQUETA TESTO VERMELLO
		// 3 FIN ETIQ TEXTO
		// 4 INICIO ETIQUETA PRESTA ITÁLICA
		// 5 FIN ETIQ PRESTA ITÁLICA
		// 6 INICIO ETIQUETA ULTIMO MOV XOGADO NEGRO
		// 7 FIN ETIQ TEXTO
		// 8 INICIO ETIQUETA ULTIMO MOV XOGADO VERMELLO
		// 9 FIN ETIQ TEXTO
		// 10 COMENTARIO
		// 11 Fin Variante
		// 12 Representa un salto de línea en PGN (línea en blanco) si el siguiente elemento es una variante, hay que añadir una etiqueta <br> en html
		// 13 Representa un salto de línea en PGN (línea en blanco) insertado por el usuario
		// 14 Segundo salto formado por un *cr* si el 1º fue generado por users
		// 15 segundo salto de línea con cr si 1º generado por el prog
		// 16 terminacion de comentario delante de variante, hay que insertar un fin de span
		// 17 Inicio de variante seguida de saltos de línea (\n\r)

		i=0;salta=0;j=0;finvariante=-1;
		fintagspan=false;
		lp=smov.length();

		while (i<lp) {
			if (i==finvariante){
				finvariante=-1;
				s.append(EtqHTML.FSPAN);
			};
			while (i==pgn.pcr[j]) {
				switch(pgn.tcr[j]){
				case 0:
					if (fintagspan) // Cierra span negra, var, ...
						s.append(EtqHTML.FSPAN);
					s.append(EtqHTML.SPANnj);
					fintagspan=true;
					break;
				case 1:
					if (fintagspan){ // Estabamos abiertos texto negro, var, ? ...
						s.append(EtqHTML.FSPAN);
						fintagspan=false;
					}
					break;
				case 2: 
					if (fintagspan) // Cierra span negra, var, ?,...
						s.append(EtqHTML.FSPAN);
					s.append(EtqHTML.SPANnv);
					fintagspan=true;
					break;	
				case 3:
					if (fintagspan){ // Estabamos abiertos texto negro, var, ? ...
						s.append(EtqHTML.FSPAN);
						fintagspan=false;
					}
					break;
				case 12:
				case 14:
					s.append(EtqHTML.HTMLESP[8]);
					break;
				case 13:
				case 15:
					s.append(EtqHTML.HTMLESP[9]);
					break;
				case 16: // terminacion de comentario delante de variante, hay que insertar un fin de span
					if (fintagspan){ // Estabamos abiertos texto negro, blanco, comentario, ...
						s.append(EtqHTML.FSPAN); // Cerramos anterior
						fintagspan=false;
					}
					s.append(EtqHTML.SPANvte); // Abre span variante
					break;
				case 17: 
					for (finvariante=i+1;smov.charAt(finvariante)=='\r' || smov.charAt(finvariante)=='\n';finvariante++);
					break;
				}
				j++;
			}
			if (smov.charAt(i)=='\r'){

			} else if (smov.charAt(i)=='\n'){
				s.append(EtqHTML.BRCL);
			} else if (smov.charAt(i)=='|' && i<lp-2 && smov.charAt(i+2)=='|'){
				cs=reemplazaLetraPorFigurinUnicode(smov.charAt(i+1));
				if (cs.length()!=0)
					s.append(String.format(EtqHTML.SPANfunjugtxt,cs));
				else
					s.append(smov.charAt(i+1));
				i+=2;
			} else if (salta==0){
				s.append(smov.charAt(i));
			} else
				salta=0;
			i++;
		}

		if (fintagspan)
			s.append(EtqHTML.FSPAN); // Cierra span abierto

		s.append("\n");

		s.append(EtqHTML.FPCL); // Cierra parrafo

		s.append(EtqHTML.HTMLESP[7]);
		s.append("\n");
		s.append(EtqHTML.HRCL); // Línea horizontal

		s.append(EtqHTML.FBODYCL);

		s.append(EtqHTML.FHTMLCL);
		return s.toString();
	}

	// =================================================
	//	Pon color Android 
	// =================================================

	public int ponColor(int i) {

		switch (i){
		case 1:
			return Color.rgb(0, 0, 0);
		case 2:
			return Color.rgb(0, 0, 255);
		case 3:
			return Color.rgb(0,255,255);
		case 4:
			return Color.rgb(68,68,68);
		case 5:
			return Color.rgb(136, 136, 136);
		case 6:
			return Color.rgb(0,128,0);
		case 7:
			return Color.rgb(204,204,204);
		case 8:
			return Color.rgb(255, 0, 255);
		case 9:
			return Color.rgb(255,165,0);
		case 10:
			return Color.rgb(255,192,203);
		case 11:
			return Color.rgb(255, 48, 48);
		case 12:
			return Color.rgb(255, 255, 255);
		case 13:
			return Color.rgb(255, 255, 0);
		case 14:
			return Color.rgb(0, 255, 0);
		case 15:
			return Color.rgb(128, 0, 0);
		default:
			break;
		}
		return Color.rgb(0, 0, 0);
	}

	public String incluyeFuente(){
		StringBuilder s=new StringBuilder();
		s.append("<style type=\"text/css\" media=\"screen\">\n");
		s.append("@font-face {\n");
		s.append("font-family: \"chessmeridaregular\";\n");
		s.append("src: url(\"file:///android_asset/merifont.ttf\") format(\"truetype\");\n");
		s.append("font-style:normal;\n");
		s.append("font-weight:normal;\n");
		s.append("}\n");
		s.append("</style>\n");
		return s.toString();
	}

	private String incluyeZoom(){
		StringBuilder s=new StringBuilder();

		s.append("function PonZoomDocumento(factor){document.body.style.zoom=factor;}\n");
		s.append("function DameZoomDocumento(){return document.body.style.zoom;}\n");
		return s.toString();
	}

	public String incluyeScrollElemento(){
		StringBuilder sb = new StringBuilder();

		sb.append("function AltoWeb(){\n");
		sb.append("var myHeight = 0;\n");
		sb.append("if( typeof( window.innerHeight ) == 'number' )\n");
		sb.append("{myHeight = window.innerHeight;}\n");
		sb.append("else if(document.documentElement && (document.documentElement.clientWidth || document.documentElement.clientHeight))\n");
		sb.append("{myHeight = document.documentElement.clientHeight;}\n");
		sb.append("else if(document.body && (document.body.clientWidth || document.body.clientHeight))\n");
		sb.append("{myHeight = document.body.clientHeight;}\n");
		sb.append("return myHeight;}\n");
		sb.append("function ScrollY(){\n");
		sb.append("var scrOfY = 0;\n");
		sb.append("if(typeof(window.pageYOffset) == 'number')\n");
		sb.append("{scrOfY = window.pageYOffset;}\n");
		sb.append("else if(document.body && (document.body.scrollLeft || document.body.scrollTop))\n");
		sb.append("{scrOfY = document.body.scrollTop;}\n");
		sb.append("else if(document.documentElement && (document.documentElement.scrollLeft || document.documentElement.scrollTop))\n");
		sb.append("{scrOfY = document.documentElement.scrollTop;}\n");
		sb.append("return scrOfY;}\n");
		sb.append("function AjustaScroll(id){\n");
		sb.append("var elem=document.getElementById(id);\n");
		sb.append("if(elem==null)return;\n");
		sb.append("var altoel;\n");
		sb.append("if (elem.offsetHeight){altoel=parseInt(elem.offsetHeight);}\n");
		sb.append("else if(elem.style.pixelHeight){altoel=parseInt(elem.style.pixelHeight);}\n");
		sb.append("var y=0;\n");
		sb.append("while(elem!=null){\n");
		sb.append("y+=elem.offsetTop;\n");
		sb.append("elem=elem.offsetParent;}\n");
		sb.append("var abajo=document.getElementById('VsIntAjAbajo');\n");
		sb.append("if(abajo!=null){\n");
		sb.append("y-=abajo.offsetTop;\n");
		sb.append("if(y<abajo.scrollTop){\n");
		sb.append("des=y-abajo.offsetHeight+altoel;\n");
		sb.append("if(des<0)des=0;\n");
		sb.append("abajo.scrollTop=des;}\n");
		sb.append("else if(y+altoel>abajo.scrollTop+abajo.offsetHeight){\n");
		sb.append("abajo.scrollTop=y;}}\n");
		sb.append("else{\n");
		sb.append("altoweb=AltoWeb();\n");
		sb.append("des=ScrollY();\n");
		sb.append("y=y*document.body.style.zoom;\n");
		sb.append("altoel=altoel*document.body.style.zoom;\n");
		sb.append("if(y<0)y=0;\n");
		sb.append("var pr=window.devicePixelRatio;\n");
		sb.append("var mc=3*pr;\n");		 
		sb.append("if(y<des){try{window.scrollTo(0,(y+altoel-altoweb)+mc);}catch(e){}}\n");
		sb.append("else if(y+altoel>altoweb+des){try{window.scrollTo(0,y-mc);}catch(e){}}\n");
		sb.append("}\n");
		sb.append("}\n");

		return sb.toString();
	}

	private void CambiaTamFuente(int n){
		vartamfuente=n;
		zoom=ZoomDocumento();
		PonTamFuente();
	}	

	private void PonTamFuente() {
		if (wb!=null){
			final String s="javascript:PonZoomDocumento("+String.format(Locale.US,"'%f'",zoom).replace(',', '.')+");";
			runOnUiThread(new Runnable() {
				public void run() {
					wb.loadUrl(s);
				}
			});
		}
	}

	private float ZoomDocumento() {
		if (vartamfuente>0)
			return vartamfuente/10f+1f;
		else
			return vartamfuente/20f+1f;
	}

	public String cadHex(int colorx){
		return formato2(Integer.toHexString(Color.red(colorx)))+
		formato2(Integer.toHexString(Color.green(colorx)))+
		formato2(Integer.toHexString(Color.blue(colorx)));
	}

	private static String textoHtml(String s){
		return TextUtils.htmlEncode(s);
	}

	public static String formato2(String s){
		if (s.length()==1)
			return "0"+s;
		return s;
	}

	private void borraWB(String salida) {
	wb.loadUrl("javascript:document.body.innerHTML=\""+salida+"\";");
	}

	public String reemplazaLetraPorFigurinUnicode(char c){
		String s="";
		if (pgn.idiomaPGN==0){
			switch (c) {
			case 'B':
				s=figurinunicode[3];
				break;
			case 'K':
				s=figurinunicode[0];
				break;
			case 'N':
				s=figurinunicode[4];
				break;
			case 'P':
				s=figurinunicode[5];
				break;
			case 'Q':
				s=figurinunicode[1];
				break;
			case 'R':
				s=figurinunicode[2];
				break;
			}
		} else { // Comprobar si los símbolos son correctos, buscar en IA un posible ajuste.
			switch (c) {
			case 'A':
				s=figurinunicode[3];
				break;
			case 'C':
				s=figurinunicode[4];
				break;
			case 'D':
				s=figurinunicode[1];
				break;
			case 'P':
				s=figurinunicode[5];
				break;
			case 'R':
				s=figurinunicode[0];
				break;
			case 'T':
				s=figurinunicode[2];
				break;
			}
		}
		return s;
	}
}
