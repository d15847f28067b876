/*
 * Turns a PGN game text into a tree of move records held in parallel arrays, checking each move on
 * a working board and recording where numbers, moves and comments sit in the displayed text.
 * interpretaPGN reads the tags, sets the start position from the standard layout or a FEN,
 * rewrites the movetext, then parses the main line and each queued variation in turn. For each
 * move, separaSimbolo splits off the annotation, codMovimiento finds piece and squares on tablero,
 * and avanzaMovimiento plays it; situaPosicion replays the branch before each variation. Extension
 * comments fill per-move decorations and flags, and their text is cut out at the end while the
 * marks shift to match.
 */
package alberto.interajedrez.chesspos3d;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Record 0 is the position before the first move and every later record holds one move. Each
 * record points to its parent through movant and lists its continuations in movpos, counted by
 * numvar. Sequences are parsed main line first, so a record's first continuation is the line it
 * belongs to and later entries are variations.
 */
public class PartidaPGN {

	/**
	 * Tags read from the header. iniciaTAG resets most of them to "?", not to empty; result is
	 * left empty, so that it is taken from the end of the moves.
	 */
	public String annotator,white,black,whiteelo,blackelo,event,site,date,round,result,eco,posicionFEN,textoOriginal,contenidoPGN,movPartida;
	/**
	 * Row 0 holds the English keywords and row 1 the Spanish ones, picked by idiomaEXT. Columns as
	 * interpretaPGN uses them: 0 prefixes a color name, 1 is accepted and ignored, 2 fills marcos,
	 * 4 fills fdocas, 3 makes arrows, 5 sets visibility with values 6 and 7, 8 and 12 start and
	 * stop sliding for the side named in 9 or 10, and 13 sets points. sacaColor searches colores
	 * by name to get an index. inicialpz gives the piece letters N, B, R, Q, K, then pawn, then
	 * the black ones. CM is the quote that delimits tag values.
	 */
	private static String
	CM="\"",
	extension[][]={{"color:","image:","square:","row:","back:","exercise:","start","end","slip:","white","black","this","stopslip:","points:"},
				   {"color:","imagen:","marco:","flecha:","fondo:","ejercicio:","ini","fin","desliza:","blancas","negras","esta","altodeslizar:","puntos:"}},
	colores[][]={{"","black","blue","cyan","darkgray","gray","green","lightgray","magenta","orange","pink","red","white","yellow","lightgreen","darkred"},
				 {"","negro","azul","cian","grisoscuro","gris","verde","grisclaro","magenta","naranja","rosa","rojo","blanco","amarillo","verdeclaro","rojooscuro"}},
	inicialpz[][]={{"N","B","R","Q","K","P","n","b","r","q","k","p"},
				   {"C","A","T","D","R","P","c","a","t","d","r","p"}};
	/**
	 * Holds the same letters as chars, plus two more at 12 and 13 for the side to move in a FEN: w
	 * and b in English, b and n in Spanish. interpretaFEN compares single characters against this
	 * table.
	 */
	private static char inicialpzChar[][]={{'N','B','R','Q','K','P','n','b','r','q','k','p','w','b'},{'C','A','T','D','R','P','c','a','t','d','r','p','b','n'}};
	/**
	 * Indexed directly by the number after '$', one row per language chosen by idiomaNAG. Entries
	 * 1 to 6 are the move symbols; when one is looked up, such as a second $1 in a group, it
	 * becomes the comment "{!}", and the parser later stores that as the move's symbol. Numbers 0
	 * and above 164 never index this table.
	 */
	private static String notasNAG[][]={{"","!","?","!!","??","!?","?!",
		"forced move (all others lose quickly).",
		"singular move (no reasonable alternatives).",
		"worst Move.",
		"drawish Position.",
		"equal chances.",
		"equal chances, active position.",
		"unclear Position.",
		"White has a slight advantage.",
		"Black has a slight advantage.",
		"White has a moderate advantage.",
		"Black has a moderate advantage.",
		"White has a decisive advantage.",
		"Black has a decisive advantage.",
		"White has a crushing advantage (Black should resign).",
		"Black has a crushing advantage (White should resign).",
		"zugzwang.",
		"Black is in zugzwang.",
		"White has a slight space advantage.",
		"Black has a slight space advantage.",
		"White has a moderate space advantage.",
		"Black has a moderate space advantage.",
		"White has a decisive space advantage.",
		"Black has a decisive space advantage.",
		"White has a slight time (development) advantage.",
		"Black has a slight time (development) advantage.",
		"development advantage.",
		"Black has a moderate time (development) advantage.",
		"White has a decisive time (development) advantage.",
		"Black has a decisive time (development) advantage.",
		"with initiative.",
		"Black has the initiative.",
		"White has a lasting initiative.",
		"Black has a lasting initiative.",
		"with attack.",
		"Black has the attack.",
		"White has insufficient compensation for material deficit.",
		"Black has insufficient compensation for material deficit.",
		"with compensation for material deficit.",
		"Black has sufficient compensation for material deficit.",
		"White has more than adequate compensation for material deficit.",
		"Black has more than adequate compensation for material deficit.",
		"White has a slight center control advantage.",
		"Black has a slight center control advantage.",
		"White has a moderate center control advantage.",
		"Black has a moderate center control advantage.",
		"White has a decisive center control advantage.",
		"Black has a decisive center control advantage.",
		"White has a slight kingside control advantage.",
		"Black has a slight kingside control advantage.",
		"White has a moderate kingside control advantage.",
		"Black has a moderate kingside control advantage.",
		"White has a decisive kingside control advantage.",
		"Black has a decisive kingside control advantage.",
		"White has a slight queenside control advantage.",
		"Black has a slight queenside control advantage.",
		"White has a moderate queenside control advantage.",
		"Black has a moderate queenside control advantage.",
		"White has a decisive queenside control advantage.",
		"Black has a decisive queenside control advantage.",
		"White has a vulnerable first rank.",
		"Black has a vulnerable first rank.",
		"White has a well protected first rank.",
		"Black has a well protected first rank.",
		"White has a poorly protected king.",
		"Black has a poorly protected king.",
		"White has a well protected king.",
		"Black has a well protected king.",
		"White has a poorly placed king.",
		"Black has a poorly placed king.",
		"White has a well placed king.",
		"Black has a well placed king.",
		"White has a very weak pawn structure.",
		"Black has a very weak pawn structure.",
		"White has a moderately weak pawn structure.",
		"Black has a moderately weak pawn structure.",
		"White has a moderately strong pawn structure.",
		"Black has a moderately strong pawn structure.",
		"White has a very strong pawn structure.",
		"Black has a very strong pawn structure.",
		"White has poor knight placement.",
		"Black has poor knight placement.",
		"White has good knight placement.",
		"Black has good knight placement.",
		"White has poor bishop placement.",
		"Black has poor bishop placement.",
		"White has good bishop placement.",
		"Black has good bishop placement.",
		"White has poor rook placement.",
		"Black has poor rook placement.",
		"White has good rook placement.",
		"Black has good rook placement.",
		"White has poor queen placement.",
		"Black has poor queen placement.",
		"White has good queen placement.",
		"Black has good queen placement.",
		"White has poor piece coordination.",
		"Black has poor piece coordination.",
		"White has good piece coordination.",
		"Black has good piece coordination.",
		"White has played the opening very poorly.",
		"Black has played the opening very poorly.",
		"White has played the opening poorly.",
		"Black has played the opening poorly.",
		"White has played the opening well.",
		"Black has played the opening well.",
		"White has played the opening very well.",
		"Black has played the opening very well.",
		"White has played the middlegame very poorly.",
		"Black has played the middlegame very poorly.",
		"White has played the middlegame poorly.",
		"Black has played the middlegame poorly.",
		"White has played the middlegame well.",
		"Black has played the middlegame well.",
		"White has played the middlegame very well.",
		"Black has played the middlegame very well.",
		"White has played the ending very poorly.",
		"Black has played the ending very poorly.",
		"White has played the ending poorly.",
		"Black has played the ending poorly.",
		"White has played the ending well.",
		"Black has played the ending well.",
		"White has played the ending very well.",
		"Black has played the ending very well.",
		"counterplay.",
		"Black has slight counterplay.",
		"counterplay.",
		"Black has moderate counterplay.",
		"counterplay.",
		"Black has decisive counterplay.",
		"time control pressure.",
		"Black has moderate time control pressure.",
		"time control pressure.",
		"Black has severe time control pressure.",
		"with idea of ","pointing against","it is better.","it is worse.","it is equivalent.",
		"RR","N","","_|_","<->","/^","^^","^^","^_","^=","oo","oo","o..o","o..o","o/o","o/o","o^","o^",">",">"},
   {"","!","?","!!","??","!?","?!",
		"forzada.",
		"\u00fanica.",
		"lo peor.",
		"tablas.",
		"igualdad.",
		"iguales posibilidades, posici\u00f3n activa.",
		"posici\u00f3n incierta.",
		"ligera ventaja blanca.",
		"ligera ventaja negra.",
		"ventaja blanca.",
		"ventaja negra.",
		"ventaja blanca decisiva.",
		"ventaja negra decisiva.",
		"ventaja blanca aplastante.",
		"ventaja negra aplastante.",
		"zugzwang.",
		"negro est\u00e1 en zugzwang.",
		"blancas tienen ligera ventaja de espacio.",
		"negras tienen ligera ventaja de espacio.",
		"blancas tienen ventaja de espacio.",
		"negras tienen ventaja de espacio.",
		"blancas tienen ventaja decisiva de espacio.",
		"negras tienen ventaja decisiva de espacio.",
		"blancas tienen ligera ventaja de desarrollo.",
		"negras tienen ligera ventaja de desarrollo.",
		"ventaja de desarrollo.",
		"negras tienen ventaja de desarrollo.",
		"blancas tienen ventaja decisiva de desarrollo.",
		"negras tienen ventaja decisiva de desarrollo.",
		"con iniciativa.",
		"las negras tienen la iniciativa.",
		"iniciativa blanca duradera.",
		"iniciativa negra duradera.",
		"con ataque.",
		"negras tienen ataque.",
		"las blancas no tienen suficiente conpensaci\u00f3n por el d\u00e9ficit de material.",
		"las negras no tienen suficiente conpensaci\u00f3n por el d\u00e9ficit de material.",
		"con compensaci\u00f3n por el material.",
		"las negras tienen suficiente conpensaci\u00f3n por el d\u00e9ficit de material.",
		"las blancas tienen m\u00e1s que suficiente conpensaci\u00f3n por el d\u00e9ficit de material.",
		"las negras tienen m\u00e1s que suficiente conpensaci\u00f3n por el d\u00e9ficit de material.",
		"las blancas tienen ligera ventaja en el centro.",
		"las negras tienen ligera ventaja en el centro.",
		"las blancas tienen ventaja en el centro.",
		"las negras tienen ventaja en el centro.",
		"las blancas tienen ventaja decisiva en el centro.",
		"las negras tienen ventaja decisiva en el centro.",
		"las blancas tienen ligera ventaja en el flanco rey.",
		"las negras tienen ligera ventaja en el flanco rey.",
		"las blancas tienen ventaja en el flanco rey.",
		"las negras tienen ventaja en el flanco rey.",
		"las blancas tienen ventaja decisiva en el flanco rey.",
		"las negras tienen ventaja decisiva en el flanco rey.",
		"las blancas tienen ligera ventaja en el flanco dama.",
		"las negras tienen ligera ventaja en el flanco dama.",
		"las blancas tienen ventaja en el flanco dama.",
		"las negras tienen ventaja en el flanco dama.",
		"las blancas tienen ventaja decisiva en el flanco dama.",
		"las negras tienen ventaja decisiva en el flanco dama.",
		"blancas tienen debilidad en la primera fila.",
		"negras tienen debilidad en la primera fila.",
		"blancas tienen bien protegida la primera fila.",
		"negras tienen bien protegida la primera fila.",
		"el rey blanco est\u00e1 expuesto.",
		"el rey negro est\u00e1 expuesto.",
		"el rey blanco est\u00e1 protegido.",
		"el rey negro est\u00e1 protegido.",
		"el rey blanco est\u00e1 mal situado.",
		"el rey negro est\u00e1 mal situado.",
		"el rey blanco est\u00e1 bien situado.",
		"el rey negro est\u00e1 bien situado.",
		"las blancas tienen una d\u00e9bil estructura de peones.",
		"las negras tienen una d\u00e9bil estructura de peones.",
		"las blancas tienen una estructura de peones ligeramente d\u00e9bil.",
		"las negras tienen una estructura de peones ligeramente d\u00e9bil.",
		"las blancas tienen una estructura de peones aceptable.",
		"las negras tienen una estructura de peones aceptable.",
		"las blancas tienen una buena estructura de peones.",
		"las negras tienen una buena estructura de peones.",
		"el caballo blanco est\u00e1 mal situado.",
		"el caballo negro est\u00e1 mal situado.",
		"el caballo blanco est\u00e1 bien situado.",
		"el caballo negro est\u00e1 bien situado.",
		"el alfil blanco est\u00e1 mal situado.",
		"el alfil negro est\u00e1 mal situado.",
		"el alfil blanco est\u00e1 bien situado.",
		"el alfil negro est\u00e1 bien situado.",
		"la torre blanca est\u00e1 mal situado.",
		"la torre negra est\u00e1 mal situado.",
		"la torre blanca est\u00e1 bien situado.",
		"la torre negra est\u00e1 bien situado.",
		"la dama blanca est\u00e1 mal situado.",
		"la dama negra est\u00e1 mal situado.",
		"la dama blanca est\u00e1 bien situado.",
		"la dama negra est\u00e1 bien situado.",
		"las blancas tienen una mala coordinaci\u00f3n de piezas.",
		"las negras tienen una mala coordinaci\u00f3n de piezas.",
		"las blancas tienen una buena coordinaci\u00f3n de piezas.",
		"las negras tienen una buena coordinaci\u00f3n de piezas.",
		"las blancas han jugado muy mal la apertura.",
		"las negras han jugado muy mal la apertura.",
		"las blancas han jugado mal la apertura.",
		"las negras han jugado mal la apertura.",
		"las blancas han jugado bien la apertura.",
		"las negras han jugado bien la apertura.",
		"las blancas han jugado muy bien la apertura.",
		"las negras han jugado muy bien la apertura.",
		"las blancas han jugado muy mal el medio juego.",
		"las negras han jugado muy mal el medio juego.",
		"las blancas han jugado mal el medio juego.",
		"las negras han jugado mal el medio juego.",
		"las blancas han jugado bien el medio juego.",
		"las negras han jugado bien el medio juego.",
		"las blancas han jugado muy bien el medio juego.",
		"las negras han jugado muy bien el medio juego.",
		"las blancas han jugado muy mal el final.",
		"las negras han jugado muy mal el final.",
		"las blancas han jugado mal el final.",
		"las negras han jugado mal el final.",
		"las blancas han jugado bien el final.",
		"las negras han jugado bien el final.",
		"las blancas han jugado muy bien el final.",
		"las negras han jugado muy bien el final.",
		"con contrajuego.",
		"las negras tienen ligero contrajuego.",
		"con contrajuego.",
		"las negras tienen contrajuego moderado.",
		"con contrajuego.",
		"las negras tienen contrajuego decisivo.",
		"apuros de tiempo.",
		"las negras tienen apuros de tiempo.",
		"apuros de tiempo.",
		"las negras tienen graves apuros de tiempo.",
		"con idea de","apuntando contra","es mejor","es peor.","es equivalente.",
		"RR","N","","_|_","<->","/^","^^","^^","^_","^=","oo","oo","o..o","o..o","o/o","o/o","o^","o^",">",">"}};
	/**
	 * Capacities. MAX_JUG is the number of records per game and MAX_VAR the continuations per
	 * record. MAX_TOTVAR+1 is the number of slots in the circular variation queue, MAX_JUGSEC+1
	 * the length of the chain situaPosicion replays, and MAX_EXTPGN the number of extension spans.
	 */
	private static int MAX_TOTVAR=512, MAX_JUG=1024, MAX_VAR=16, MAX_JUGSEC=512, MAX_EXTPGN=512;
	/**
	 * turnoinicial is 0 when White moves first and 1 for Black. enroqueinicial holds castling
	 * rights as FEN-style bits: 1 K, 2 Q, 4 k, 8 q. ccapi is the FEN en-passant square number, or
	 * 0. registro is the next free record while parsing and ultreglp the main line's last record.
	 * errnum becomes 2, and errmsg gets a code with detail, when a sequence stops on a bad token.
	 * pcr, tcr and rcr are parallel lists of text marks (position in movPartida, mark type,
	 * record), and ccr counts them.
	 */
	public int turnoinicial, ccapi, jugadainicial, enroqueinicial, ccr,
		errnum, registro, ultreglp, idiomaPGN,
		pcr[], tcr[], rcr[];
	/**
	 * numext is the next free slot in desderet/numcaret; slot 0 stays unused. varianteact and
	 * proxvariante are the read and write indexes of the circular queue of sequences still to
	 * parse. Each queue entry holds its branch record (registroraiz), its text (secuenciamov) and
	 * the offset of that text in movPartida (dessecuencia). tablero is the working board indexed
	 * [column][row]: 1 pawn, 2 knight, 3 bishop, 5 rook, 6 queen, 8 king, negative for Black.
	 */
	private int numext, proxvariante, varianteact, tablero[][],
		registroraiz[], dessecuencia[], desderet[], numcaret[];
	private String secuenciamov[];
	public String errmsg;
	/**
	 * For each queued sequence, dlzsecuencia keeps White's slide flag in [0] and Black's in [1],
	 * and vissecuencia keeps its visibility. Both are 0 or 1 stored in a char and are copied from
	 * the flags in force at the sequence's opening bracket.
	 */
	private char dlzsecuencia[][], vissecuencia[];
	/**
	 * Start position in the same piece coding. posicionInicialClasica or interpretaFEN fills it,
	 * and posicionDePartida copies it into tablero.
	 */
	public int tableroinicial[][];
	/**
	 * Per-record data. bando is 0 for White and 1 for Black; numjug is the move number. movdesde
	 * and movhasta are square numbers row*8+column (a1 0, h8 63); movdesde is 64 for castling, and
	 * movhasta then carries the castling kind, or a promotion code for pawns. movpieza and
	 * movcaptu are piece codes, and movenroque holds the castling bits after the move. desliza,
	 * esvisible and movpuntos come from exercise extensions.
	 */
	public int bando[], numjug[], movpos[][], esvisible[], movpuntos[], movpieza[], movdesde[], movhasta[], movcaptu[], desliza[], movenroque[], movant[], varact[], numvar[];
	/**
	 * mov holds the move text without its trailing annotation, and simbolo holds that annotation.
	 */
	public String mov[], simbolo[];
	public Bitmap imagen[];
	/**
	 * Per-record decorations from extensions. Slot [0][0] counts the entries, which start at index
	 * 1, so at most 63 fit. marcos and fdocas entries are {color index, square}; dardos entries
	 * are {color index, from, to}.
	 */
	public int fdocas[][][], marcos[][][], dardos[][][];

	/**
	 * Allocates every array once at full capacity, so one object can parse game after game. Marks
	 * get four slots per record because a numbered move adds number, dots, move start and move
	 * end.
	 */
	public PartidaPGN() {
		movant=new int[MAX_JUG+1];
		movpos=new int[MAX_JUG+1][MAX_VAR];
		bando=new int[MAX_JUG+1];
		numjug=new int[MAX_JUG+1];
		mov=new String[MAX_JUG+1];
		simbolo=new String[MAX_JUG+1];
	    movpieza=new int[MAX_JUG+1];
	    movdesde=new int[MAX_JUG+1];
	    movhasta=new int[MAX_JUG+1];
	    movcaptu=new int[MAX_JUG+1];
	    movenroque=new int[MAX_JUG+1];
	    varact=new int[MAX_JUG+1];
	    numvar=new int[MAX_JUG+1];
	    imagen=new Bitmap[MAX_JUG+1];
	    fdocas=new int[MAX_JUG+1][64][2];
	    marcos=new int[MAX_JUG+1][64][2];
	    dardos=new int[MAX_JUG+1][64][3];
	    desliza=new int[MAX_JUG+1];
	    esvisible=new int[MAX_JUG+1];
	    movpuntos=new int[MAX_JUG+1];
	    pcr=new int[MAX_JUG*4+1];
	    tcr=new int[MAX_JUG*4+1];
	    rcr=new int[MAX_JUG*4+1];
	    tablero=new int[8][8];
	    registroraiz=new int[MAX_TOTVAR+1];
	    secuenciamov=new String[MAX_TOTVAR+1];
	    dessecuencia=new int[MAX_TOTVAR+1];
	    dlzsecuencia=new char[MAX_TOTVAR+1][2];
	    vissecuencia=new char[MAX_TOTVAR+1];
	    desderet=new int[MAX_EXTPGN];
	    numcaret=new int[MAX_EXTPGN];
	    annotator="";
	    white="";
	    black="";
	    whiteelo="";
	    blackelo="";
	    event="";
	    site="";
	    date="";
	    round="";
	    result="";
	    eco="";
	    posicionFEN="";
	    textoOriginal="";
	    contenidoPGN="";
	    movPartida="";
	    tableroinicial=new int[8][8];

	    // Starting at -1 makes the first nuevoRegistro call return record 0, the root.
	    registro=-1;
	    ultreglp=-1;
	}

	/**
	 * Resets game-level state: no marks, White to move at move 1, all four castling rights (15),
	 * and tags back to their defaults.
	 */
	public void inicia() {
		registro=-1;
		ultreglp=-1;
		ccr=0;
		turnoinicial=0;
		enroqueinicial=15;
		ccapi=0;
		jugadainicial=1;
		iniciaTAG();
		textoOriginal="";
		contenidoPGN="";
		movPartida="";
	}

	/**
	 * Parses one PGN game and fills the tags, records, movPartida and marks. Returns 0 once a move
	 * or result was read, -1 when none was, and other negative codes for header, FEN or text
	 * errors found before the moves are parsed. Errors inside the moves only set errnum and errmsg
	 * and stop that one sequence, so callers must check errnum even after a 0. mostrarAnalisis 0
	 * strips comments, variations and NAGs, and 1 keeps and parses them. formatoparrafos 1 puts
	 * variations in paragraphs, and parrafosepini 1 also breaks before them. modoejercicio 1
	 * applies exercise extensions.
	 */
	public int interpretaPGN(String datospartida,int parrafosepini,int formatoparrafos,int mostrarAnalisis,int modoejercicio,int modoocultar, int idiomaNAGcfg) {
		int i,ii,j,c,iv,is,
		lFL,idiomaEXT,idiomaNAG,idiomaFEN,formato;
		boolean inicioestandar;
		String s,sv,st;
		String subcad;
		char octeto;
		errnum=0;
		errmsg="";
		textoOriginal=datospartida;
		idiomaPGN=0;
		formato=0;
		idiomaNAG=idiomaNAGcfg;
		idiomaEXT=-1;
		iniciaTAG();
		movPartida="";
		inicioestandar=true;
		// c is the last index, so an empty text gives -1 here and the method returns -110.
		c=datospartida.length()-1;
		if (c==-1) {
			return -110;
		}
		// tag section: one tag per line, closed by an empty line
		for (i=0; i<c; i=ii+lFL) {
			// Each tag line runs from i to the next Global.AL break. A text with no further break
			// cannot hold any movetext, so it returns -130.
			ii=datospartida.indexOf(Global.AL, i);
			if (ii==-1) {
				return -130;
			}
			// A carriage return before the break is left out of the line, and lFL becomes 2 so
			// that i=ii+lFL skips both characters.
			if (ii>0 && datospartida.charAt(ii-1)=='\r') {
				ii--;
				lFL=2;
			} else {
				lFL=1;
			}
			// An empty or blank line closes the header, and i is left pointing at the first
			// character of the movetext.
			if (ii==i) {
				i=ii+lFL;
				break;
			}
		    // The first character of the line, the opening bracket, is skipped; the line must end
		    // with ']' or the method returns -140.
		    s=datospartida.substring(i+1, ii).trim();
		    if (s.length()==0) {
		    	i=ii+lFL;
				break;
			}
		    if (!s.endsWith("]")) return -140;
		    // The tag name is the text before the first quote, lowercased, and the value lies
		    // between the first and second quotes: [Event "Club match"] gives sv "event" and st
		    // "Club match". A missing quote gives -150 or -160. Unknown names are ignored.
		    iv=s.indexOf(CM, 0);
		    if (iv==-1) return -150;
		    sv=s.substring(0, iv).trim().toLowerCase(Locale.US);
		    is=s.indexOf(CM, iv+1);
		    if (is==-1) return -160;
		    st=s.substring(iv+1, is).trim();
		    if (sv.equals("event")) event=st;
		    else if (sv.equals("site")) site=st;
		    else if (sv.equals("date")) date=st;
		    else if (sv.equals("round")) round=st;
		    else if (sv.equals("white")) white=st;
		    else if (sv.equals("black")) black=st;
		    else if (sv.equals("result")) result=st;
		    else if (sv.equals("eco")) eco=st;
		    else if (sv.equals("whiteelo")) whiteelo=st;
		    else if (sv.equals("blackelo")) blackelo=st;
		    else if (sv.equals("setup")) {
		    	// SetUp "1" asks for a FEN start and any other value for the standard one. Tags
		    	// are read in order, so a SetUp tag after the FEN tag can undo what the FEN set.
		    	if ("1".equalsIgnoreCase(st)) inicioestandar=false;
		    	else inicioestandar=true;
		    } else if (sv.equals("fen")) {
		    	posicionFEN=st;
		    	inicioestandar=false;
		    } else if (sv.equals("annotator")) annotator=st;
		    else if (sv.equals("formato")) {
		    	if (st.equalsIgnoreCase("sjia")) formato=1;
		    	else if ("1".equalsIgnoreCase(st)) formato=1;
		    	else formato=0;
		    } else if (sv.equals("idioma")) {
				// idioma chooses the piece letters of the moves, idiomacomentarios the NAG texts
				// and idiomaextensiones the extension keywords. "castellano" or "1" selects row 1;
				// anything else selects row 0.
				if (st.equalsIgnoreCase("castellano") || st.equalsIgnoreCase("1")) idiomaPGN=1;
				else idiomaPGN=0;
		    } else if (sv.equals("idiomacomentarios")) {
				if (st.equalsIgnoreCase("castellano") || st.equalsIgnoreCase("1")) idiomaNAG=1;
				else idiomaNAG=0;
		    } else if (sv.equals("idiomaextensiones")) {
				if (st.equalsIgnoreCase("castellano") || st.equalsIgnoreCase("1")) idiomaEXT=1;
				else idiomaEXT=0;
		    }
		}
		if (formato!=1) {
			// An Event of chessapps together with a Site of flotante also selects long notation.
			if (event.equalsIgnoreCase("chessapps") && site.equalsIgnoreCase("flotante")) {
				formato=1;
			}
		}
		// If the header loop stopped at the last character there is no movetext left, so the
		// method returns -170.
		if (i==c) return -170;
		if (inicioestandar) {
			// A standard start with a FEN tag present gives -180. A standard game numbers its
			// first move 1, so jugadainicial is 0 and the first "1." raises the counter to match.
			if (posicionFEN.length()!=0) return -180;
			posicionInicialClasica();
			turnoinicial=0;
			enroqueinicial=15;
			jugadainicial=0;
			ccapi=0;
		} else {
			if (posicionFEN.length()==0) return -190;
			// The FEN language is guessed from the king letter. An English FEN has K, while a
			// Spanish one uses R for its king and has no K. K is tested first because an English
			// FEN can also contain R for rooks.
			if (posicionFEN.indexOf("K")!=-1) idiomaFEN=0;
			else if (posicionFEN.indexOf("R")!=-1) idiomaFEN=1;
			else return -200;
			if (interpretaFEN(idiomaFEN, posicionFEN)==-1) return -210;
			// With White to move the number is lowered by one, because a white move number
			// advances the counter before comparing: FEN move 20 stores 19, and "20." then
			// matches. With Black to move it stays, since "20..." is compared without advancing.
			if (turnoinicial==0) jugadainicial--;
		}
		posicionDePartida();
		// punteroinimov is where the movetext starts in the whole text; it separates header from
		// moves in contenidoPGN.
		int punteroinimov=i;
		if (mostrarAnalisis==0) {
			// comments, variations and NAGs are removed
			StringBuffer datoscomp=new StringBuffer();
			// The output starts with the header, so contenidoPGN keeps the tags and receives only
			// the stripped moves. ii marks where copying resumes after each cut.
			datoscomp.append(datospartida.substring(0,punteroinimov));
			movPartida=trataCambioLinea(datospartida.substring(punteroinimov).trim());
			c=movPartida.length();
			c--;
			ii=0;
			i=0;
			while (i<c) {
				octeto=movPartida.charAt(i);
				// A comment is skipped to its matching brace, counting nested braces; an unclosed
				// one gives -240. If the output already ends in a space, the spaces after the cut
				// are skipped too, so "e4 {good} e5" becomes "e4 e5" without a double space.
				if (octeto=='{') {
					datoscomp.append(movPartida.substring(ii, i));
					j=1;
					while (i<c && j>0) {
						octeto=movPartida.charAt(++i);
						if (octeto=='}') j--;
						else if (octeto=='{') j++;
					}
					if (j>0) return -240;
					i++;
					if (datoscomp.charAt(datoscomp.length()-1)==' ') {
						while (i<c && movPartida.charAt(i)==' ') {
							i++;
						}
					}
					ii=i;
				} else if (octeto=='(') {
					datoscomp.append(movPartida.substring(ii, i));
					j=1;
					while (i<c && j>0) {
						octeto=movPartida.charAt(++i);
						if (octeto==')') j--;
						else if (octeto=='(') j++;
						else if (octeto=='{') {
							int jb=1;
							while (i<c && jb>0) {
								octeto=movPartida.charAt(++i);
								if (octeto=='}') {
									jb--;
								} else if (octeto=='{') {
									jb++;
								}
							}
							if (jb>0) return -250;
						}
					}
					if (j>0) return -260;
					i++;
					if (datoscomp.charAt(datoscomp.length()-1)==' ') {
						while (i<c && movPartida.charAt(i)==' ') {
							i++;
						}
					}
					ii=i;
				} else if (octeto=='$') {
					datoscomp.append(movPartida.substring(ii, i));
					while (i<c && movPartida.charAt(i)!=' ') {
						i++;
					}
					if (datoscomp.charAt(datoscomp.length()-1)==' ') {
						while (i<c && movPartida.charAt(i)==' ') {
							i++;
						}
					}
					ii=i;
				} else {
					i++;
				}
			}
			// Black move numbers such as "12..." are dropped, since without variations every black
			// move follows its white move. The first one is kept only when it sits in the first
			// token, as in a game starting "12... Nf6": the parser starts in the black-number
			// state there and requires that number.
			if (movPartida.indexOf("...")!=-1) {
				// black move numbers ("12...") are dropped
				i=movPartida.indexOf("...");
				int k;
				for (k=i; k>0 && movPartida.charAt(k)!=' '; k--) {
				}
				if (movPartida.charAt(k)==' ') {
					k=0;
					// Both branches put the stripped moves into movPartida and restart datoscomp
					// with the header. k is how much of the stripped moves is already taken over:
					// nothing, or the first token through its dots.
					movPartida=datoscomp.append(movPartida.substring(ii)).toString().substring(punteroinimov).trim();
					datoscomp=new StringBuffer(datospartida.substring(0, punteroinimov));
				} else {
					k=i+3;
					movPartida=datoscomp.append(movPartida.substring(ii)).toString().substring(punteroinimov).trim();
					datoscomp=new StringBuffer(datospartida.substring(0, punteroinimov+k));
				}
				ii=k;
				// For each later "...", text is copied up to the space before its number, and
				// copying resumes after the dots. So "2. Nf3 2... Nc6" becomes "2. Nf3 Nc6".
				while (true) {
					i=movPartida.indexOf("...", ii);
					if (i==-1) {
						break;
					}
					j=i;
					do {
						octeto=movPartida.charAt(--j);
					} while (j>ii && octeto!=' ');
					datoscomp.append(movPartida.substring(ii, j));
					ii=i+3;
				}
			}
			// contenidoPGN gets the header plus the stripped moves, and movPartida gets just the
			// moves. All later mark positions count from the start of movPartida.
			contenidoPGN=datoscomp.append(movPartida.substring(ii)).toString();
			movPartida=contenidoPGN.substring(punteroinimov).trim();
		} else {
			contenidoPGN=datospartida;
			// The moves keep their comments and variations. Line breaks are joined first so that
			// every position found later refers to this single-line text.
			movPartida=trataCambioLinea(contenidoPGN.substring(punteroinimov).trim());
			// Round brackets in smileys inside comments would be read as variation delimiters, so
			// they are turned into square ones first.
			reemplazaSec(":-)", ":-]");
			reemplazaSec(":-(", ":-[");
			reemplazaSec(":)", ":]");
			reemplazaSec(":(", ":[");
			// NAGs introduced by " $" are rewritten. A single $1 to $6 becomes the move's symbol.
			// Any other number up to 164 becomes a brace comment with its notasNAG text. Zero,
			// larger or non-numeric values (parsed as 254) stay as a literal "{$n}" comment.
			if (movPartida.indexOf(" $")!=-1) {
				// NAGs become symbols or comments
				StringBuffer datoscomp=new StringBuffer();
				c=movPartida.length();
				c--;
				i=0;
				ii=0;
				j=0;
				while (true) {
					ii=movPartida.indexOf(" $", i);
					if (ii==-1) {
						datoscomp.append(movPartida.substring(j));
						break;
					} else {
						ii++;
						i=ii;
						// The NAG token runs to the next space, but a space followed by '$' does
						// not end it, so "$14 $1" is read as one group. ')' and '}' also end the
						// token. Reaching the last character gives -270.
						do {
							octeto=movPartida.charAt(++i);
						} while (i<c && (octeto!=' ' || movPartida.charAt(i+1)=='$') && octeto!=')' && octeto!='}');
						if (i==c) return -270;
						subcad=movPartida.substring(ii, i);
						if (subcad.lastIndexOf('$')==0) {
							int numNAG;
							try {
								numNAG=Integer.parseInt(subcad.substring(1));
							} catch(NumberFormatException e) {
								numNAG=254;
							}
							if (numNAG==0 || numNAG>164) {
								datoscomp.append(movPartida.substring(j, ii)).append('{').append(subcad).append('}');
							} else {
								// For a symbol, the spaces before the NAG are dropped so the
								// symbol touches the move, as in "e4!". separaSimbolo later splits
								// it off again.
								int fin=ii;
								while (fin>0 && movPartida.charAt(fin-1)==' ') {
									--fin;
								}
								switch(numNAG) {
								case 1:
									datoscomp.append(movPartida.substring(j, fin)).append("! ");
									break;
								case 2:
									datoscomp.append(movPartida.substring(j, fin)).append("? ");
									break;
								case 3:
									datoscomp.append(movPartida.substring(j, fin)).append("!! ");
									break;
								case 4:
									datoscomp.append(movPartida.substring(j, fin)).append("?? ");
									break;
								case 5:
									datoscomp.append(movPartida.substring(j, fin)).append("!? ");
									break;
								case 6:
									datoscomp.append(movPartida.substring(j, fin)).append("?! ");
									break;
								default:
									// Example: "e4 $14" with idiomaNAG 0 becomes "e4 {White has a
									// slight advantage.}".
									datoscomp.append(movPartida.substring(j, ii)).append('{').append(notasNAG[idiomaNAG][numNAG]).append('}');
									break;
								}
							}
						} else {
							// In a group, the first of $1 to $6 found, tested in that order,
							// becomes the move's symbol and is taken out of the group; the other
							// numbers each become a comment. "e4 $14 $1" yields "e4! " followed by
							// the comment for 14.
							while (ii>0 && movPartida.charAt(ii-1)==' ') {
								--ii;
							}
							datoscomp.append(movPartida.substring(j, ii));
							subcad=subcad+" ";
							lFL=subcad.length()-1;
							ii=subcad.indexOf("$1 ");
							if (ii!=-1) {
								datoscomp.append("! ");
								if (ii+3>=lFL) {
									subcad=subcad.substring(0,ii-1);
								} else {
									subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
								}
							} else {
								ii=subcad.indexOf("$2 ");
								if (ii!=-1) {
									datoscomp.append("? ");
									if (ii+3>=lFL) {
										subcad=subcad.substring(0,ii-1);
									} else {
										subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
									}
								} else {
									ii=subcad.indexOf("$3 ");
									if (ii!=-1) {
										datoscomp.append("!! ");
										if (ii+3>=lFL) {
											subcad=subcad.substring(0,ii-1);
										} else {
											subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
										}
									} else {
										ii=subcad.indexOf("$4 ");
										if (ii!=-1) {
											datoscomp.append("?? ");
											if (ii+3>=lFL) {
												subcad=subcad.substring(0,ii-1);
											} else {
												subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
											}
										} else {
											ii=subcad.indexOf("$5 ");
											if (ii!=-1) {
												datoscomp.append("!? ");
												if (ii+3>=lFL) {
													subcad=subcad.substring(0,ii-1);
												} else {
													subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
												}
											} else {
												ii=subcad.indexOf("$6 ");
												if (ii!=-1) {
													datoscomp.append("?! ");
													if (ii+3>=lFL) {
														subcad=subcad.substring(0,ii-1);
													} else {
														subcad=subcad.substring(0,ii)+subcad.substring(ii+3, lFL);
													}
												} else {
													subcad=subcad.substring(0,lFL);
													datoscomp.append(" ");
												}
											}
										}
									}
								}
							}
							// The rest of the group is walked from lFL, just past a '$', and split
							// at each " $". Every number is turned into a comment by the same
							// rules as a single NAG.
							lFL=1;
							while (true) {
								ii=subcad.indexOf(" $", lFL);
								if (ii==-1) {
									int numNAG;
									try {
										numNAG=Integer.parseInt(subcad.substring(lFL));
									} catch(NumberFormatException e) {
										numNAG=254;
									}
									if (numNAG==0 || numNAG>164) {
										datoscomp.append('{').append(subcad.substring(lFL-1)).append('}');
									} else {
										datoscomp.append('{').append(notasNAG[idiomaNAG][numNAG]).append('}');
									}
									break;
								}
								int numNAG;
								try {
									numNAG=Integer.parseInt(subcad.substring(lFL, ii));
								} catch(NumberFormatException e) {
									numNAG=254;
								}
								if (numNAG==0 || numNAG>164) {
									datoscomp.append('{').append(subcad.substring(lFL-1, ii)).append('}');
								} else {
									datoscomp.append('{').append(notasNAG[idiomaNAG][numNAG]).append('}');
								}
								lFL=ii+2;
							}
						}
						j=i;
					}
				}
				movPartida=datoscomp.toString();
			}
			// Text before a variation (only when parrafosepini is 1) and after it is flushed with
			// trailing spaces trimmed. A blank line is then added: one break if the output already
			// ends in a single break, two otherwise. Comments are skipped whole so brackets inside
			// them are left alone.
			if (formatoparrafos==1) {
				// variations are set apart in their own paragraphs
				StringBuffer datoscomp=new StringBuffer();
				c=movPartida.length();
				c--;
				i=0;
				ii=0;
				while (i<c) {
					octeto=movPartida.charAt(i);
					if (octeto=='{') {
						j=1;
						while (i<c && j>0) {
							octeto=movPartida.charAt(++i);
							if (octeto=='}') {
								j--;
							} else if (octeto=='{') {
								j++;
							}
						}
						if (j>0) return -280;
						i++;
					} else if (octeto=='(') {
						if (parrafosepini==1) {
							subcad=movPartida.substring(ii, i);
							j=subcad.length();
							while (j>0 && subcad.charAt(j-1)==' ') {
								--j;
							}
							if (j>0) {
								datoscomp.append(subcad.substring(0,j));
								ii=i;
								j=datoscomp.length();
								if (j>1) {
									if (datoscomp.charAt(j-1)=='\n') {
										if (datoscomp.charAt(j-2)!='\n') {
											datoscomp.append(Global.AL);
										}
									} else {
										datoscomp.append(Global.AL).append(Global.AL);
									}
								}
							}
						}
						j=1;
						while (i<c && j>0) {
							octeto=movPartida.charAt(++i);
							if (octeto==')') {
								j--;
							} else if (octeto=='(') {
								j++;
							} else if (octeto=='{') {
								int jb=1;
								while (i<c && jb>0) {
									octeto=movPartida.charAt(++i);
									if (octeto=='}') {
										jb--;
									} else if (octeto=='{') {
										jb++;
									}
								}
								if (jb>0) return -290;
							}
						}
						if (j>0) return -300;
						// After the closing parenthesis the same break is added, and the spaces
						// that follow are skipped so the next paragraph starts with text.
						if (++i<c) {
							subcad=movPartida.substring(ii, i);
							j=subcad.length();
							while (j>0 && subcad.charAt(j-1)==' ') {
								--j;
							}
							if (j>0) {
								datoscomp.append(subcad.substring(0,j));
								ii=i;
								j=datoscomp.length();
								if (j>1) {
									if (datoscomp.charAt(j-1)=='\n') {
										if (datoscomp.charAt(j-2)!='\n') {
											datoscomp.append(Global.AL);
											while (i<c && movPartida.charAt(i)==' ') {
												i++;
											}
											ii=i;
										}
									} else {
										datoscomp.append(Global.AL).append(Global.AL);
										while (i<c && movPartida.charAt(i)==' ') {
											i++;
										}
										ii=i;
									}
								}
							}
						}
					} else i++;
				}
				movPartida=datoscomp.append(movPartida.substring(ii)).toString();
			}
			// Each empty comment "{}" becomes a line break in the displayed text.
			if (movPartida.indexOf("{}")!=-1) {
				StringBuffer datoscomp=new StringBuffer();
				i=0;
				ii=0;
				while (true) {
					ii=movPartida.indexOf("{}",i);
					if (ii==-1) {
						break;
					} else {
						datoscomp.append(movPartida.substring(i,ii)).append(Global.AL);
						i=ii+2;
					}
				}
				if (i<movPartida.length()) movPartida=datoscomp.append(movPartida.substring(i)).toString();
				else movPartida=datoscomp.toString();
			}
			// The 12-character "{Diagrama #}" is removed. When it stands between two spaces, the
			// space before it goes too, leaving a single space.
			if (movPartida.indexOf("{Diagrama #}")!=-1) {
				StringBuffer datoscomp=new StringBuffer();
				i=0;
				ii=0;
				while (true) {
					ii=movPartida.indexOf("{Diagrama #}",i);
					if (ii==-1) {
						break;
					} else {
						if (ii>0 && ii<movPartida.length()-12 && movPartida.charAt(ii-1)==' ' && movPartida.charAt(ii+12)==' ') {
							datoscomp.append(movPartida.substring(i,ii-1));
						} else {
							datoscomp.append(movPartida.substring(i,ii));
						}
						i=ii+12;
					}
				}
				if (i<movPartida.length()) movPartida=datoscomp.append(movPartida.substring(i)).toString();
				else movPartida=datoscomp.toString();
			}
		}
		// Without an idiomaextensiones tag, the extension language is detected from the text. An
		// English square, arrow or back keyword directly followed by its "color:" selects English,
		// the Spanish equivalents select Spanish, and otherwise the NAG language is used.
		if (idiomaEXT==-1) {
			s=movPartida.toLowerCase(Locale.US);
			if (s.indexOf(extension[0][2]+extension[0][0])!=-1) {
				idiomaEXT=0;
			} else if (s.indexOf(extension[0][3]+extension[0][0])!=-1) {
				idiomaEXT=0;
			} else if (s.indexOf(extension[0][4]+extension[0][0])!=-1) {
				idiomaEXT=0;
			} else if (s.indexOf(extension[1][2]+extension[1][0])!=-1) {
				idiomaEXT=1;
			} else if (s.indexOf(extension[1][3]+extension[1][0])!=-1) {
				idiomaEXT=1;
			} else if (s.indexOf(extension[1][4]+extension[1][0])!=-1) {
				idiomaEXT=1;
			} else {
				idiomaEXT=idiomaNAG;
			}
		}
		// The movetext must end in a result token, because a move is only complete once a blank
		// follows it. Without a Result tag, the result is read from the end of the moves; "1/2" is
		// completed to "1/2-1/2", and a missing one is added as " *". With a tag, a standard
		// result is appended if the moves don't already end with it.
		if (result.length()==0) {
			if (movPartida.endsWith(" *")) {
				result="*";
			} else if (movPartida.endsWith(" 1-0")) {
				result="1-0";
			} else if (movPartida.endsWith(" 0-1")) {
				result="0-1";
			} else if (movPartida.endsWith(" 1/2-1/2")) {
				result="1/2-1/2";
			} else if (movPartida.endsWith(" 1/2")) {
				result="1/2-1/2";
				movPartida=movPartida+"-1/2";
			} else {
				result="*";
				movPartida=movPartida+" *";
			}
		} else {
			if (!movPartida.endsWith(result)) {
				if (result.equals("*") || result.equals("1-0") || result.equals("0-1") || result.equals("1/2-1/2")) {
					movPartida=movPartida+" "+result;
				}
			}
		}
		// ChessBase square and arrow markup is rewritten into extension comments before parsing,
		// so the same extension code handles it.
		movPartida=ConvierteAdornosCBaVisor(movPartida,idiomaEXT);
		// Record 0, the root, gets the start move number and the castling rights. Its bando is set
		// to the side that does not move first, so the first sequence starts in the right state.
		// Record 1 is then opened for the first move.
		registro=-1;
		ultreglp=-1;
		registro=nuevoRegistro(registro);
		numjug[registro]=jugadainicial;
		bando[registro]=turnoinicial==0 ? 1 : 0;
		movenroque[registro]=enroqueinicial;
		// The main line is queued as entry 0 at offset 0, visible and with sliding off.
		// proxvariante 1 marks one entry in the queue.
		proxvariante=1;
		varianteact=0;
		registroraiz[0]=registro;
		secuenciamov[0]=movPartida;
		dlzsecuencia[0][1]=0;
		dlzsecuencia[0][0]=0;
		dessecuencia[0]=0;
		vissecuencia[0]=1;
		if (registro>=MAX_JUG) return -310;
		registro=nuevoRegistro(registro);
		// ccr 0 empties the marks. numext starts at 1 because extension spans use slots from 1.
		ccr=0;
		numext=1;
		int marcafincomen=-1;
		// the main line and every variation found are parsed one after another
		while (varianteact!=proxvariante) {
			// Each entry restores its branch record and the flags captured at its bracket. Flags
			// changed inside a variation only alter these local copies, so they never reach the
			// line the variation came from.
			int anterior=registroraiz[varianteact];
			String secuencia=secuenciamov[varianteact];
			int pdesplazamiento=dessecuencia[varianteact];
			char deslizarb=dlzsecuencia[varianteact][0];
			char deslizarn=dlzsecuencia[varianteact][1];
			char visibilidad=vissecuencia[varianteact];
			// The read index wraps after MAX_TOTVAR, making the queue circular over MAX_TOTVAR+1
			// slots.
			if (varianteact<MAX_TOTVAR) varianteact++;
			else varianteact=0;
			// The counter starts at the branch record's move number. After "1. e4 e5 (1... c5)"
			// the variation branches from e4's record, so it starts at 1 in the black-number
			// state, and "1..." matches.
			int contadorjugada=numjug[anterior];
			// estado: 0/1 expect a white/black move number, 2 a white move number after black's move,
			// 4 expects the white move, 5 the black move
			int estado=bando[anterior]==0 ? 1 : 0;
			c=secuencia.length()-1;
			// situaPosicion rebuilds tablero up to the branch record. If the chain does not reach
			// the root, the sequence is skipped with error 320.
			if (situaPosicion(anterior)!=0) {
				marcaError("320");
				continue;
			}
			// i starts at -1 because each token is reached by a pre-increment that skips blanks.
			// Blanks running to the very end leave nothing to read (error 330).
			i=-1;
			while (i<c) {
				do {
					octeto=secuencia.charAt(++i);
				} while (i<c && (octeto=='\n' || octeto=='\r' || octeto==' '));
				if (octeto=='\n' || octeto=='\r' || octeto==' ') {
					marcaError("330");
					i=c;
					continue;
				}
				// Black's castling with zeros, after white's move without a number, is a move and
				// not a result, so it goes to the move branch (default) as 'O' would.
				if (octeto=='0' && estado==5 && !secuencia.startsWith("0-1", i)) octeto='O';
				switch (octeto) {
				// A variation may not stand between a move number and its move (state 4, error
				// 560), nor before any move (error 590). Its inner text is queued with " *"
				// appended so its last move is followed by a blank. It branches from the parent of
				// the last move read, since it replaces that move. Empty variations are dropped,
				// and a full queue gives 600.
				case '(': {
					if (estado==4) {
						marcaError("560");
						i=c;
						continue;
					}
					int inicio=i;
					j=1;
					while (i<c && j>0) {
						octeto=secuencia.charAt(++i);
						if (octeto==')') {
							j--;
						} else if (octeto=='(') {
							j++;
						} else if (octeto=='{') {
							int jb=1;
							while (i<c && jb>0) {
								octeto=secuencia.charAt(++i);
								if (octeto=='}') {
									jb--;
								} else if (octeto=='{') {
									jb++;
								}
							}
							if (jb>0) {
								marcaError("570");
								i=c;
							}
						}
					}
					if (j>0) {
						marcaError("580");
						i=c;
						continue;
					}
					if (anterior==0) {
						marcaError("590");
						i=c;
						continue;
					}
					if (mostrarAnalisis==1) {
						inicio++;
						if (secuencia.substring(inicio, i).trim().length()>0) {
							while (secuencia.charAt(inicio)==' ') {
								inicio++;
							}
							registroraiz[proxvariante]=movant[anterior];
							secuenciamov[proxvariante]=secuencia.substring(inicio, i).trim()+" *";
							dessecuencia[proxvariante]=pdesplazamiento+inicio;
							dlzsecuencia[proxvariante][0]=deslizarb;
							dlzsecuencia[proxvariante][1]=deslizarn;
							vissecuencia[proxvariante]=visibilidad;
							if (proxvariante<MAX_TOTVAR) proxvariante++;
							else proxvariante=0;
							if (proxvariante==varianteact) {
								marcaError("600");
								i=c;
							}
						}
					}
					continue;
				}
				// A result ends the sequence. It is accepted when no move has been stored at all
				// (registro 1 in a starting state) or after a complete move (states 2, 3, 5).
				// ultreglp is set once, by the first result accepted; the main line is parsed
				// first, so when it ends in a result this is its last record.
				case '*':
					if (result.length()==0) result="*";
					if (registro==1 && (estado==0 || estado==1) || estado==2 || estado==3 || estado==5) {
						if (ultreglp==-1) ultreglp=registro-1;
					} else {
						marcaError("340");
					}
					i=c;
					continue;
				// "0-1" is accepted only when the two characters after the 0 are "-1". When no
				// move has been stored at all, the rest is not checked.
				case '0':
					if (result.length()==0) result="0-1";
					// Any '0' reached outside those states ends the sequence silently. Castling
					// like "0-0" never reaches here: it follows a move number, or is sent to the
					// move branch above.
					if (registro!=1 || estado!=0 && estado!=1) {
						if (estado!=2 && estado!=3 && estado!=5) {
							i=c;
							continue;
						}
						if (i+2>c) {
							marcaError("360");
							i=c;
							continue;
						}
						if (secuencia.charAt(i+1)!='-' || secuencia.charAt(i+2)!='1') {
							marcaError("370");
							i=c;
							continue;
						}
					}
					if (ultreglp==-1) ultreglp=registro-1;
					i=c;
					continue;
				// A '1' is read as "1-0" or "1/2"; only "1/2" is checked for a draw. Anything else
				// falls through to the move-number code, as digits 2 to 9 do.
				case '1':
					if (i+2>c) {
						marcaError("380");
						i=c;
						continue;
					}
					if (secuencia.charAt(i+1)=='-' && secuencia.charAt(i+2)=='0') {
						if (result.length()==0) result="1-0";
						if (registro==1 && (estado==0 || estado==1) || estado==2 || estado==3 || estado==5) {
							if (ultreglp==-1) ultreglp=registro-1;
						} else {
							marcaError("390");
						}
						i=c;
						continue;
					}
					if (secuencia.charAt(i+1)=='/' && secuencia.charAt(i+2)=='2') {
						if (result.length()==0) result="1/2-1/2";
						if (registro==1 && (estado==0 || estado==1) || estado==2 || estado==3 || estado==5) {
							if (ultreglp==-1) ultreglp=registro-1;
						} else {
							marcaError("400");
						}
						i=c;
						continue;
					}
					break;
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					break;
				// A comment is read to its matching brace. Extensions and symbols in it apply to
				// anterior, the record of the move just read.
				case '{': {
					if (estado==4) {
						marcaError("500");
						i=c;
						continue;
					}
					int marcainicomen=i;
					int inicio=i;
					j=1;
					while (i<c) {
						octeto=secuencia.charAt(++i);
						if (octeto=='{') {
							j++;
						} else if (octeto=='}') {
							if (--j==0) {
								marcafincomen=i;
								break;
							}
						}
					}
					if (j>0) {
						marcaError("510");
						i=c;
						continue;
					}
					if (mostrarAnalisis==1) {
						String cadena=secuencia.substring(inicio+1, i).trim();
						// A comment holding only a move symbol, as in "{!?}", becomes that move's
						// symbol and leaves no text mark.
						if (cadena.equals("!") || cadena.equals("?") || cadena.equals("!!") || cadena.equals("??") || cadena.equals("!?") || cadena.equals("?!")) {
							simbolo[anterior]=cadena;
							continue;
						}
						int desde=inicio+1;
						int lcadena=cadena.length();
						// extensions separated by '/' are read while the comment starts with one
						while (true) {
							// fin is the end of the current extension: the next '/' or the end of
							// the comment.
							int fin=cadena.indexOf("/");
							if (fin==-1) fin=cadena.length();
							String cl=cadena.toLowerCase(Locale.US);
							boolean error=false;
							// exercise:start hides the following moves (visibilidad 0) and
							// exercise:end shows them again. The flag is stored in each later move
							// of this sequence and passed on to variations queued after it.
							if (cl.startsWith(extension[idiomaEXT][5])) {
								if (modoejercicio==1) {
									String elque=cadena.substring(extension[idiomaEXT][5].length(), fin).toLowerCase(Locale.US);
									if (elque.equals(extension[idiomaEXT][6])) {
										visibilidad=0;
									} else if (elque.equals(extension[idiomaEXT][7])) {
										visibilidad=1;
									} else {
										marcaError("520");
										i=c;
										error=true;
									}
								}
							} else if (cl.startsWith(extension[idiomaEXT][8])) {
								if (modoejercicio==1) {
									String elque=cadena.substring(extension[idiomaEXT][8].length(), fin).toLowerCase(Locale.US);
									if (elque.equals(extension[idiomaEXT][9])) {
										deslizarb=1;
									} else if (elque.equals(extension[idiomaEXT][10])) {
										deslizarn=1;
									} else {
										marcaError("530");
										i=c;
										error=true;
									}
								}
							} else if (cl.startsWith(extension[idiomaEXT][12])) {
								if (modoejercicio==1) {
									String elque=cadena.substring(extension[idiomaEXT][12].length(), fin).toLowerCase(Locale.US);
									if (elque.equals(extension[idiomaEXT][9])) {
										deslizarb=0;
									} else if (elque.equals(extension[idiomaEXT][10])) {
										deslizarn=0;
									} else {
										marcaError("540");
										i=c;
										error=true;
									}
								}
							} else if (cl.startsWith(extension[idiomaEXT][13])) {
								// points: stores its number on the previous move, so "points:3"
								// gives movpuntos 3. A value that is not a number leaves the
								// points as they were.
								if (modoejercicio==1) {
									try {
										movpuntos[anterior]=Integer.parseInt(cadena.substring(extension[idiomaEXT][13].length(), fin));
									} catch (NumberFormatException e) {
										// not a number: points stay as they were
									}
								}
							} else if (cl.startsWith(extension[idiomaEXT][1])) {
								// images are accepted but not applied here
							} else if (cl.startsWith(extension[idiomaEXT][2]) || cl.startsWith(extension[idiomaEXT][4])) {
								// framed or filled squares, optionally preceded by color:name
								boolean esmarco=cl.startsWith(extension[idiomaEXT][2]);
								// Squares are separated by commas. A color:name item sets the
								// color for the squares after it, starting from index 2.
								// "back:color:red,e4,d5" records e4 and d5 in red on the previous
								// move. An unreadable square stops the list, and entries past the
								// array's end are dropped.
								int casillas[][]=esmarco ? marcos[anterior] : fdocas[anterior];
								char coloractivo=2;
								int p=esmarco ? extension[idiomaEXT][2].length() : extension[idiomaEXT][4].length();
								while (true) {
									int k=cadena.indexOf(",", p);
									if (k==-1 || k>=fin) break;
									subcad=cadena.substring(p, k).trim();
									if (subcad.toLowerCase(Locale.US).startsWith(extension[idiomaEXT][0])) {
										coloractivo=sacaColor(subcad.substring(extension[idiomaEXT][0].length()), idiomaEXT);
									} else {
										int casilla=numCasilla(subcad);
										if (casilla==-1) break;
										if (casillas[0][0]<casillas.length-1) {
											casillas[0][0]++;
											casillas[casillas[0][0]][0]=coloractivo;
											casillas[casillas[0][0]][1]=casilla;
										}
									}
									p=k+1;
								}
								int casilla=numCasilla(cadena.substring(p, fin).trim());
								if (casilla!=-1 && casillas[0][0]<casillas.length-1) {
									casillas[0][0]++;
									casillas[casillas[0][0]][0]=coloractivo;
									casillas[casillas[0][0]][1]=casilla;
								}
							} else if (cl.startsWith(extension[idiomaEXT][3])) {
								// arrows written as e2-e4
								char coloractivo=2;
								// Each arrow item must be exactly "from-to", such as e2-e4, or the
								// list stops. Colors work as for squares.
								int p=extension[idiomaEXT][3].length();
								while (true) {
									int k=cadena.indexOf(",", p);
									if (k==-1 || k>=fin) break;
									subcad=cadena.substring(p, k).trim();
									if (subcad.toLowerCase(Locale.US).startsWith(extension[idiomaEXT][0])) {
										coloractivo=sacaColor(subcad.substring(extension[idiomaEXT][0].length()), idiomaEXT);
									} else {
										if (subcad.length()!=5 || subcad.charAt(2)!='-') break;
										int origen=numCasilla(subcad.substring(0, 2));
										int destino=numCasilla(subcad.substring(3, 5));
										if (origen==-1 || destino==-1) break;
										if (dardos[anterior][0][0]<dardos[anterior].length-1) {
											dardos[anterior][0][0]++;
											dardos[anterior][dardos[anterior][0][0]][0]=coloractivo;
											dardos[anterior][dardos[anterior][0][0]][1]=origen;
											dardos[anterior][dardos[anterior][0][0]][2]=destino;
										}
									}
									p=k+1;
								}
								subcad=cadena.substring(p, fin).trim();
								if (subcad.length()==5 && subcad.charAt(2)=='-') {
									int origen=numCasilla(subcad.substring(0, 2));
									int destino=numCasilla(subcad.substring(3, 5));
									if (origen!=-1 && destino!=-1 && dardos[anterior][0][0]<dardos[anterior].length-1) {
										dardos[anterior][0][0]++;
										dardos[anterior][dardos[anterior][0][0]][0]=coloractivo;
										dardos[anterior][dardos[anterior][0][0]][1]=origen;
										dardos[anterior][dardos[anterior][0][0]][2]=destino;
									}
								}
							} else {
								// Text that is not an extension ends the scan. Whatever is left in
								// cadena is the visible comment.
								break;
							}
							// A bad value stops the scan. After the last extension cadena is
							// emptied; otherwise scanning resumes after the '/'.
							if (error) break;
							if (fin==cadena.length()) {
								cadena="";
								break;
							}
							cadena=cadena.substring(fin+1);
							if (cadena.length()==0) break;
						}
						// If extensions were read, their text is recorded as a span to cut from
						// movPartida. When nothing else was in the comment, the whole comment with
						// braces goes (lcadena+2, or +3 to take the following space when spaces
						// stand on both sides). Otherwise only the extension prefix goes, so
						// "{square:e4/nice}" keeps "{nice}".
						if (lcadena-cadena.length()>0) {
							// the extension text is cut out of the displayed game later
							if (numext<MAX_EXTPGN) {
								if (cadena.length()==0) {
									desderet[numext]=pdesplazamiento+desde-1;
									if (pdesplazamiento+desde-1>0 && pdesplazamiento+desde+lcadena+1<c
											&& movPartida.charAt(pdesplazamiento+desde-2)==' '
											&& movPartida.charAt(pdesplazamiento+desde+lcadena+1)==' ') {
										numcaret[numext]=lcadena+3;
									} else {
										numcaret[numext]=lcadena+2;
									}
								} else {
									// The blanks after the brace were trimmed off cadena, so the
									// span starts at its first character.
									while (secuencia.charAt(desde)<=' ') desde++;
									desderet[numext]=pdesplazamiento+desde;
									numcaret[numext]=lcadena-cadena.length();
								}
								numext++;
							} else {
								marcaError("550");
								i=c;
							}
						} else {
							// A plain comment gets an opening mark (type 12) and a closing mark
							// (type 13) so it can be located in the text.
							marcaCR(pdesplazamiento, marcainicomen, 12);
							marcaCR(pdesplazamiento, marcafincomen, 13);
						}
					}
					continue;
				}
				default: {
					// In state 5 a black move may follow White's move without a number; it takes
					// the current counter.
					if (estado==5) {
						numjug[registro]=contadorjugada;
						bando[registro]=1;
						marcaCR(pdesplazamiento, i, 8);
						int inicio=i;
						// The move runs to the next blank. Reaching the last character means no
						// result follows it, which is error 610.
						do {
							octeto=secuencia.charAt(++i);
						} while (i<c && octeto!=' ' && octeto!='\n' && octeto!='\r');
						if (i==c) {
							marcaError("610");
							i=c;
							continue;
						}
						marcaCR(pdesplazamiento, i, 5);
						String cadena=secuencia.substring(inicio, i);
						mov[registro]=cadena.substring(0, separaSimbolo(cadena, registro));
						if (modoejercicio==1) {
							desliza[registro]=deslizarn;
							esvisible[registro]=visibilidad;
						}
						// The new record's parent is the previous record, and it is appended to
						// that parent's continuations. So a variation's first move becomes a later
						// entry of its branch record.
						movant[registro]=anterior;
						movpos[anterior][numvar[anterior]]=registro;
						numvar[anterior]++;
						anterior=registro;
						// codMovimiento resolves the move against tablero; on success
						// avanzaMovimiento plays it, so the next move sees the new position, and
						// the next record is opened.
						int codigo=codMovimiento(formato, registro, idiomaPGN);
						if (codigo!=0) {
							marcaError("620. Mov.Err ["+-codigo+"] ("+registro+") "+numjug[registro]+"... "+mov[registro]);
							i=c;
							continue;
						}
						avanzaMovimiento(registro);
						if (registro<MAX_JUG) {
							registro=nuevoRegistro(registro);
							estado=2;
							continue;
						}
						marcaError("630");
						i=c;
						continue;
					}
					// Any other token in a state that expects a number, such as a white move
					// without its number, ends the sequence with 640.
					marcaError("640. Turno err\u00f3neo\nSec:\n-->"+secuencia+"<--\n...>"+secuencia.substring(i)+"<...\n");
					i=c;
					continue;
				}
				}
				// move number followed by its move
				if (estado>3 && estado!=5) {
					// From here the token is a move number. A number directly after another number
					// (state 4) is refused.
					marcaError("410");
					i=c;
					continue;
				}
				// Mark 0 sits at the first digit. The digits run up to the first '.', with error
				// 420 if there is none.
				marcaCR(pdesplazamiento, i, 0);
				int inicio=i;
				while (i<c) {
					if (secuencia.charAt(++i)=='.') break;
					if (i==c) {
						marcaError("420");
						i=c;
					}
				}
				String cadena=secuencia.substring(inicio, i).trim();
				// For Black (states 1 and 5) all the dots are skipped and the counter is not
				// advanced, so "1. e4 1... e5" is accepted. For White the counter advances first.
				// The number must then equal the counter: "1. e4 e5 3. Nf3" fails with 450 because
				// the counter is 2.
				if (estado!=0 && estado!=2) {
					while (i<c) {
						if (secuencia.charAt(++i)!='.') break;
						if (i==c) {
							marcaError("430");
							i=c;
						}
					}
					i--;
				} else {
					contadorjugada++;
				}
				// Mark 1 sits right after the dots.
				marcaCR(pdesplazamiento, i+1, 1);
				int numero;
				try {
					numero=Integer.parseInt(cadena);
				} catch (NumberFormatException e) {
					marcaError("440");
					i=c;
					continue;
				}
				if (numero!=contadorjugada) {
					marcaError("450. N\u00famero de jugada err\u00f3neo\nSec:\n-->"+secuencia+"<--\n"+"Jugada :"+numero+"\n"+"Contador:"+contadorjugada+"\n...>"+secuencia.substring(inicio)+"<...\n");
					i=c;
					continue;
				}
				numjug[registro]=numero;
				if (estado!=0 && estado!=2) {
					bando[registro]=1;
					estado=5;
				} else {
					bando[registro]=0;
					estado=4;
				}
				// Blanks after the dots are optional, so both "1.e4" and "1. e4" are read.
				do {
					octeto=secuencia.charAt(++i);
				} while (i<c && (octeto=='\n' || octeto=='\r' || octeto==' '));
				if (octeto=='\n' || octeto=='\r' || octeto==' ') {
					marcaError("460");
					i=c;
					continue;
				}
				// The move start gets mark 4 for White or 8 for Black, and its end gets mark 5. In
				// variations marcaCR raises each type by 2.
				marcaCR(pdesplazamiento, i, estado==4 ? 4 : 8);
				inicio=i;
				do {
					octeto=secuencia.charAt(++i);
				} while (i<c && octeto!=' ' && octeto!='\n' && octeto!='\r');
				if (i==c) {
					marcaError("470");
					i=c;
					continue;
				}
				marcaCR(pdesplazamiento, i, 5);
				cadena=secuencia.substring(inicio, i);
				mov[registro]=cadena.substring(0, separaSimbolo(cadena, registro));
				if (modoejercicio==1) {
					desliza[registro]=estado==4 ? deslizarb : deslizarn;
					esvisible[registro]=visibilidad;
				}
				movant[registro]=anterior;
				movpos[anterior][numvar[anterior]]=registro;
				numvar[anterior]++;
				anterior=registro;
				int codigo=codMovimiento(formato, registro, idiomaPGN);
				if (codigo!=0) {
					marcaError("480. Mov.Err ["+-codigo+"] ("+registro+") "+numjug[registro]+(estado==4 ? ". " : "... ")+mov[registro]);
					i=c;
					continue;
				}
				avanzaMovimiento(registro);
				if (registro<MAX_JUG) {
					registro=nuevoRegistro(registro);
					// After White's move comes state 5, where Black's move may follow with or
					// without a number. After Black's move, state 2 expects the next white number.
					estado=estado==4 ? 5 : 2;
					continue;
				}
				marcaError("490");
				i=c;
			}
		}
		// If the moves ended without a result token, the last filled record still ends the main
		// line.
		if (ultreglp==-1 && registro>1) ultreglp=registro-1;
		if (ultreglp==-1) return -1;
		// A -1 after the last mark ends the pcr list.
		pcr[ccr]=-1;
		int elementos,desplazamiento;
		if (ccr>0) {
			// shell sort of the text marks by position
			elementos=ccr-1;
			// The gap halves each round. Within a round, pairs one gap apart are swapped until a
			// pass makes no swap, and the limit shrinks to the last swap. pcr, tcr and rcr move
			// together, so each mark keeps its type and record.
			for (desplazamiento=elementos/2; desplazamiento>0; desplazamiento/=2) {
				int limite=elementos-desplazamiento;
				int bandera;
				do {
					bandera=0;
					if (limite>0) {
						for (int indicea=1; indicea<=limite; indicea++) {
							int indiceb=indicea+desplazamiento;
							if (pcr[indicea]>pcr[indiceb]) {
								int pcrTmp=pcr[indicea];
								int tcrTmp=tcr[indicea];
								int rcrTmp=rcr[indicea];
								pcr[indicea]=pcr[indiceb];
								tcr[indicea]=tcr[indiceb];
								rcr[indicea]=rcr[indiceb];
								pcr[indiceb]=pcrTmp;
								tcr[indiceb]=tcrTmp;
								rcr[indiceb]=rcrTmp;
								bandera=indicea;
							}
						}
						limite=bandera-desplazamiento;
					}
				} while (bandera!=0);
			}
		}
		// The spans are sorted the same way by their start. movPartida is then rebuilt, skipping
		// each span.
		if (numext>1) {
			elementos=numext-1;
			for (desplazamiento=elementos/2; desplazamiento>0; desplazamiento/=2) {
				int limite=elementos-desplazamiento;
				int bandera;
				do {
					bandera=0;
					if (limite>0) {
						for (int indicea=1; indicea<=limite; indicea++) {
							int indiceb=indicea+desplazamiento;
							if (desderet[indicea]>desderet[indiceb]) {
								int pcTmp=desderet[indicea];
								int ncTmp=numcaret[indicea];
								desderet[indicea]=desderet[indiceb];
								numcaret[indicea]=numcaret[indiceb];
								desderet[indiceb]=pcTmp;
								numcaret[indiceb]=ncTmp;
								bandera=indicea;
							}
						}
						limite=bandera-desplazamiento;
					}
				} while (bandera!=0);
			}
			// extension texts are removed and the marks moved back accordingly
			StringBuffer datoscomp=new StringBuffer();
			int limite=0;
			int indicea;
			for (indicea=1; indicea<numext; indicea++) {
				datoscomp.append(movPartida.substring(limite, desderet[indicea]));
				limite=desderet[indicea]+numcaret[indicea];
			}
			movPartida=datoscomp.append(movPartida.substring(limite)).toString();
			// Each mark moves back by the total length cut before it: with a 10-character span at
			// 40, a mark at 60 moves to 50 and one at 30 stays. This walk relies on the marks and
			// spans being in position order.
			int limite1=0;
			desplazamiento=0;
			for (indicea=1; indicea<numext; indicea++) {
				for (; limite1<ccr && pcr[limite1]<desderet[indicea]; limite1++) {
					pcr[limite1]-=desplazamiento;
				}
				if (limite1==ccr) break;
				desplazamiento+=numcaret[indicea];
			}
			for (; limite1<ccr; limite1++) {
				pcr[limite1]-=desplazamiento;
			}
		}
		// Braces still left are turned into spaces rather than removed, so the text keeps its
		// length and every mark stays valid.
		movPartida=movPartida.replace('{', ' ');
		movPartida=movPartida.replace('}', ' ');
		return 0;
	}

	// ChessBase square ([%csl]) and arrow ([%cal]) markup is turned into extension comments
	private String ConvierteAdornosCBaVisor(String s,int idiomaEXT) {
		int i,ii,iv,is,c;
		StringBuilder sb;
		if (s.indexOf("[%csl ",0)!=-1 || s.indexOf("[%cal ",0)!=-1) {
			sb=new StringBuilder();
			i=0;
			while (true) {
				iv=s.indexOf("[%csl ",i);
				if (iv==-1) {
					sb.append(s.substring(i));
					s=sb.toString();
					break;
				} else {
					is=s.indexOf("]",iv);
					if (is==-1) {
						return s;
					}
					ii=s.indexOf("}",is);
					if (ii==-1) {
						return s;
					}
					sb.append(s.substring(i,iv));
					sb.append(s.substring(is+1,ii+1));
					sb.append("{");
					c=0;
					// An item is a color letter plus a square, and separating spaces and commas
					// are skipped. The loop runs while at least three characters remain before
					// ']'.
					iv=iv+6;
					while (iv<is-2) {
						while (s.charAt(iv)==' ' || s.charAt(iv)==',') iv++;
						if (c==1) sb.append("/");
						sb.append(extension[idiomaEXT][4]);
						sb.append(extension[idiomaEXT][0]);
						switch (s.charAt(iv)) {
						case 'G':
							sb.append(colores[idiomaEXT][6]);
							break;
						case 'R':
							sb.append(colores[idiomaEXT][11]);
							break;
						case 'Y':
							sb.append(colores[idiomaEXT][13]);
							break;
						case 'B':
							sb.append(colores[idiomaEXT][2]);
							break;
						default:
							return s;
						}
						sb.append(",");
						sb.append(s.substring(iv+1, iv+3));
						iv+=3;
						while (s.charAt(iv)==' ' || s.charAt(iv)==',') iv++;
						c=1;
					}
					sb.append("}");
					i=ii+1;
				}
			}
			sb=new StringBuilder();
			i=0;
			while (true) {
				// Arrow items hold a color letter and two squares, and are written as
				// "row:color:green,e2-e4".
				iv=s.indexOf("[%cal ",i);
				if (iv==-1) {
					sb.append(s.substring(i));
					s=sb.toString();
					break;
				} else {
					is=s.indexOf("]",iv);
					if (is==-1) {
						return s;
					}
					ii=s.indexOf("}",is);
					if (ii==-1) {
						return s;
					}
					sb.append(s.substring(i,iv));
					sb.append(s.substring(is+1,ii+1));
					sb.append("{");
					c=0;
					iv=iv+6;
					while (iv<is-2) {
						while (s.charAt(iv)==' ' || s.charAt(iv)==',') iv++;
						if (c==1) sb.append("/");
						sb.append(extension[idiomaEXT][3]);
						sb.append(extension[idiomaEXT][0]);
						switch (s.charAt(iv)) {
						case 'G':
							sb.append(colores[idiomaEXT][6]);
							break;
						case 'R':
							sb.append(colores[idiomaEXT][11]);
							break;
						case 'Y':
							sb.append(colores[idiomaEXT][13]);
							break;
						case 'B':
							sb.append(colores[idiomaEXT][2]);
							break;
						default:
							return s;
						}
						sb.append(",");
						sb.append(s.substring(iv+1, iv+3));
						sb.append("-");
						sb.append(s.substring(iv+3, iv+5));
						iv+=5;
						while (s.charAt(iv)==' ' || s.charAt(iv)==',') iv++;
						c=1;
					}
					sb.append("}");
					i=ii+1;
				}
			}
		}
		return s;
	}

	/**
	 * Parses a FEN into tableroinicial, turnoinicial, enroqueinicial, ccapi and jugadainicial,
	 * returning 0 or -1. The text must be 20 to 250 characters long. Placement rows are read from
	 * rank 8 down. The halfmove clock is skipped, and the fullmove number comes from the rest,
	 * with 0 or an unreadable value giving 1.
	 */
	private int interpretaFEN(int idiomaFEN,String interpretaFEN) {
		enroqueinicial=0;
		int lo=interpretaFEN.length();
		if (lo>250 || lo<20) return -1;
		int r=7;
		int c=0;
		int ps=0;
		int p=0;
		boolean termina=false;
		boolean ok=true;
		char caracter;
		while (true) {
			caracter=interpretaFEN.charAt(p++);
			// A digit from 1 to 8 leaves that many empty squares. Going past the eighth column
			// fails.
			if (caracter>'0' && caracter<'9') {
				int nblancos=caracter-'0';
				for (int i=1; i<=nblancos; i++) {
					if (c>7) {
						ok=false;
						break;
					}
					tableroinicial[c][r]=0;
					c++;
					ps++;
				}
				if (!ok) return -1;
			} else if (caracter=='/') {
				if (r==0) {
					termina=true;
				} else {
					r--;
					c=0;
				}
			} else {
				if (caracter==inicialpzChar[idiomaFEN][5]) {
					tableroinicial[c][r]=1;
				} else if (caracter==inicialpzChar[idiomaFEN][11]) {
					tableroinicial[c][r]=-1;
				} else if (caracter==inicialpzChar[idiomaFEN][0]) {
					tableroinicial[c][r]=2;
				} else if (caracter==inicialpzChar[idiomaFEN][6]) {
					tableroinicial[c][r]=-2;
				} else if (caracter==inicialpzChar[idiomaFEN][1]) {
					tableroinicial[c][r]=3;
				} else if (caracter==inicialpzChar[idiomaFEN][7]) {
					tableroinicial[c][r]=-3;
				} else if (caracter==inicialpzChar[idiomaFEN][2]) {
					tableroinicial[c][r]=5;
				} else if (caracter==inicialpzChar[idiomaFEN][8]) {
					tableroinicial[c][r]=-5;
				} else if (caracter==inicialpzChar[idiomaFEN][3]) {
					tableroinicial[c][r]=6;
				} else if (caracter==inicialpzChar[idiomaFEN][9]) {
					tableroinicial[c][r]=-6;
				} else if (caracter==inicialpzChar[idiomaFEN][4]) {
					tableroinicial[c][r]=8;
				} else if (caracter==inicialpzChar[idiomaFEN][10]) {
					tableroinicial[c][r]=-8;
				} else {
					return -1;
				}
				if (!termina) {
					c++;
					ps++;
				}
			}
			// The placement ends once the eighth square of rank 1 is filled.
			if (r==0 && c==8) termina=true;
			if (termina || p>=lo) break;
		}
		if (p==lo) {
			return -1;
		}
		if (interpretaFEN.charAt(p++)!=' ') {
			return -1;
		}
		if (p==lo) {
			return -1;
		}
		caracter=interpretaFEN.charAt(p++);
		// The side to move uses letters 12 and 13 of inicialpzChar, so a Spanish FEN writes b or
		// n.
		if (caracter==inicialpzChar[idiomaFEN][12]) {
			turnoinicial=0;
		} else if (caracter==inicialpzChar[idiomaFEN][13]) {
			turnoinicial=1;
		} else {
			return -1;
		}
		if (p==lo) {
			return -1;
		}
		if (interpretaFEN.charAt(p++)!=' ') {
			return -1;
		}
		if (p==lo) {
			return -1;
		}
		caracter=interpretaFEN.charAt(p++);
		if (caracter=='-') {
			if (p==lo) {
				return -1;
			}
			if (interpretaFEN.charAt(p++)!=' ') {
				return -1;
			}
		} else {
			while (true) {
				if (caracter==' ') {
					break;
				}
				// Each castling letter adds its bit: K 1, Q 2, k 4, q 8, or R, D, r, d in Spanish.
				// Other letters are ignored, and the field ends at a space.
				if (caracter==inicialpzChar[idiomaFEN][4]) {
					enroqueinicial++;
				} else if (caracter==inicialpzChar[idiomaFEN][3]) {
					enroqueinicial+=2;
				} else if (caracter==inicialpzChar[idiomaFEN][10]) {
					enroqueinicial+=4;
				} else if (caracter==inicialpzChar[idiomaFEN][9]) {
					enroqueinicial+=8;
				}
				if (p==lo) {
					return -1;
				}
				caracter=interpretaFEN.charAt(p++);
			}
		}
		if (p==lo) {
			return -1;
		}
		caracter=interpretaFEN.charAt(p++);
		if (caracter=='-') {
			ccapi=0;
		} else {
			if (caracter<'a' || caracter>'h') return -1;
			if (p==lo) {
				return -1;
			}
			// The en-passant square is stored as row*8+column, so "e3" gives 4+2*8=20. Only ranks
			// 3 and 6 are accepted.
			ccapi=caracter-'a';
			caracter=interpretaFEN.charAt(p++);
			if (caracter!='3' && caracter!='6') return -1;
			ccapi+=(caracter-'1')*8;
		}
		if (p==lo) {
			return -1;
		}
		if (interpretaFEN.charAt(p++)!=' ') {
			return -1;
		}
		if (p==lo) {
			return -1;
		}
		// The halfmove clock is skipped up to the next space.
		p=interpretaFEN.indexOf(" ",p);
		if (p==-1) {
			return -1;
		}
		p++;
		if (p==lo) {
			return -1;
		}
		caracter=interpretaFEN.charAt(p++);
		if (caracter<'0' || caracter>'9') {
			return -1;
		}
		int i1=p-1;
		try {
			jugadainicial=Integer.parseInt(interpretaFEN.substring(i1));
			if (jugadainicial==0) jugadainicial=1;
		} catch(NumberFormatException e) {
			jugadainicial=1;
		}
		return 0;
	}

	/**
	 * Returns the text on a single line. Every Global.RC character is dropped first. Each
	 * Global.AL break then becomes a space, unless it follows '(' or '{' or comes before ')', '}',
	 * '!', '?', '+', '-', '=' or '#', so a symbol wrapped onto the next line rejoins its move.
	 * Breaks at either end, and all but the first of consecutive breaks, add nothing: "e4\n\ne5"
	 * becomes "e4 e5".
	 */
	private String trataCambioLinea(String datos) {
		if (datos.indexOf(Global.RC)!=-1) {
			int i=0;
			int j=datos.length();
			StringBuffer datoscomp=new StringBuffer();
			while (true) {
				int k=datos.indexOf(Global.RC,i);
				if (k==-1) {
					if (i<j) datoscomp.append(datos.substring(i, j));
					break;
				} else {
					if (k>i) datoscomp.append(datos.substring(i, k));
					i=k+1;
				}
			}
			datos=datoscomp.toString();
			if (datos.indexOf(Global.AL)==-1) return datos;
		}
		int i=0;
		int j=datos.length()-1;
		StringBuffer datoscomp=new StringBuffer();
		int k;
		char caracter,siguiente;
		while (true) {
			k=datos.indexOf(Global.AL,i);
			if (k==-1) {
				j++;
				if (i<j) datoscomp.append(datos.substring(i, j));
				break;
			} else {
				if (k>i && k<j) {
					datoscomp.append(datos.substring(i, k));
					caracter=datos.charAt(k-1);
					siguiente=datos.charAt(k+1);
					if (caracter!='(' && caracter!='{' && siguiente!=')' && siguiente!='}' && siguiente!='!' && siguiente!='?' && siguiente!='+' && siguiente!='-' && siguiente!='=' && siguiente!='#') {
						datoscomp.append(' ');
					}
				}
				i=k+1;
			}
		}
		return datoscomp.toString();
	}

	/**
	 * Replaces each occurrence of c1 in movPartida with c2, scanning left to right with no
	 * overlaps.
	 */
	private void reemplazaSec(String c1, String c2) {
		int i,j;
		if (movPartida.indexOf(c1)!=-1) {
			i=0;
			j=c1.length();
			StringBuffer datoscomp=new StringBuffer();
			while (true) {
				int k=movPartida.indexOf(c1,i);
				if (k==-1) {
					if (i<movPartida.length()) {
						movPartida=datoscomp.append(movPartida.substring(i)).toString();
						break;
					}
					movPartida=datoscomp.toString();
					break;
				}
				datoscomp.append(movPartida.substring(i,k)).append(c2);
				i=k+j;
			}
		}
	}

	/**
	 * Returns reg+1 after resetting that slot's links, texts, decoration counts, flags and
	 * counters. movpieza, movdesde, movhasta, movcaptu and movenroque are left alone, because
	 * codMovimiento and avanzaMovimiento write them for each parsed move.
	 */
	private int nuevoRegistro(int reg) {
        reg++;
        movpos[reg][0]=-1;
        movant[reg]=-1;
        bando[reg]=-1;
        simbolo[reg]="";
        mov[reg]="";
        desliza[reg]=0;
        dardos[reg][0][0]=0;
        marcos[reg][0][0]=0;
        fdocas[reg][0][0]=0;
        varact[reg]=0;
        numvar[reg]=0;
        numjug[reg]=0;
        esvisible[reg]=1;
        movpuntos[reg]=0;
        imagen[reg]=null;
        return reg;
	}

	/**
	 * Returns the length of the move without its trailing annotation, and stores that annotation
	 * in simbolo[reg]. Two-character symbols are tested before "!" and "?", and "+/-" before "+-",
	 * so "e4!?" gives "!?" and length 2. A check sign alone is not a symbol, so "Nf3+" is kept
	 * whole.
	 */
	private int separaSimbolo(String cadena,int reg) {
		int lon=cadena.length();
		if (cadena.endsWith("!!")) {
			lon-=2;
			simbolo[reg]="!!";
		} else if (cadena.endsWith("??")) {
			lon-=2;
			simbolo[reg]="??";
		} else if (cadena.endsWith("!?")) {
			lon-=2;
			simbolo[reg]="!?";
		} else if (cadena.endsWith("?!")) {
			lon-=2;
			simbolo[reg]="?!";
		} else if (cadena.endsWith("!")) {
			lon-=1;
			simbolo[reg]="!";
		} else if (cadena.endsWith("?")) {
			lon-=1;
			simbolo[reg]="?";
		} else if (cadena.endsWith("=")) {
			lon-=1;
			simbolo[reg]="=";
		} else if (cadena.endsWith("+/-")) {
			lon-=3;
			simbolo[reg]="+/-";
		} else if (cadena.endsWith("-/+")) {
			lon-=3;
			simbolo[reg]="-/+";
		} else if (cadena.endsWith("+-")) {
			lon-=2;
			simbolo[reg]="+-";
		} else if (cadena.endsWith("-+")) {
			lon-=2;
			simbolo[reg]="-+";
		} else {
			simbolo[reg]="";
		}
		return lon;
	}

	/**
	 * Stores a mark at desp+p, its position in movPartida, together with the current registro. In
	 * a variation (desp non-zero) the type is raised by 2 unless it is above 15, so a white move
	 * start 4 becomes 6 and a comment opening 12 becomes 14.
	 */
	private void marcaCR(int desp,int p,int t) {
		pcr[ccr]=desp+p;
		tcr[ccr]=t>15 || desp==0 ? t : t+2;
		rcr[ccr++]=registro; //registro actual
	}

	/**
	 * Collects the chain of parents from reg back to the root, newest first. It then resets
	 * tablero from tableroinicial and replays the moves oldest first, skipping the root, which
	 * carries no move. This leaves the board as it stands after reg. Returns -1 when the chain
	 * does not end at record 0.
	 */
	private int situaPosicion(int reg) {
		int sec[],i,ir;
		sec=new int[MAX_JUGSEC+1];
		i=-1;
		do {
			sec[++i]=reg;
			reg=movant[reg];
		} while(reg!=-1);
		if (sec[i]==0) {
			ir=i-1;
			posicionDePartida();
			for (i=ir; i>=0; i--) {
				avanzaMovimiento(sec[i]);
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Square numbers are row*8+column, so 28 gives row 3 and, below, column 4: e4.
	 */
	private int fila_imagen(int num) {
		return num / 8;
	}

	private int columna_imagen(int num) {
		return num % 8;
	}

	/**
	 * Resolves mov[reg] for side bando[reg] against tablero and writes movpieza, movdesde,
	 * movhasta and movcaptu; returns 0 or a negative code. A trailing "ep" is removed, and a check
	 * or mate sign is cut together with everything after it. "x" only records that a capture is
	 * claimed. "--" is a null move with all fields 0. A claimed capture onto an empty square fails
	 * with -270.
	 */
	private int codMovimiento(int formato,int reg,int idiomaTrabajo) {
		int j,numcasini,numcasfin,captura,pi;
		String movimiento,sh;
		boolean haycaptura=false;
		movimiento=mov[reg];
		sh = movimiento.toLowerCase(Locale.US);
		if (sh.endsWith("ep")) {
			movimiento=movimiento.substring(0,movimiento.length()-2);
		} else if (sh.endsWith("ep++")) {
			movimiento=movimiento.substring(0,movimiento.length()-4)+"++";
		} else if (sh.endsWith("ep+")) {
			movimiento=movimiento.substring(0,movimiento.length()-3)+"+";
		} else if (sh.endsWith("ep#")) {
			movimiento=movimiento.substring(0,movimiento.length()-3)+"#";
		}
		if (movimiento.length()<2) {
			return -9;
		}
		j=bando[reg];
		if (movimiento.equals("--")) {
			movpieza[reg]=0;
			movdesde[reg]=0;
			movhasta[reg]=0;
			movcaptu[reg]=0;
			return 0;
		}
		int i=movimiento.indexOf("+");
		if (i!=-1) {
			movimiento=movimiento.substring(0,i);
		} else {
			i=movimiento.indexOf("#");
			if (i!=-1) {
				movimiento=movimiento.substring(0,i);
			}
		}
		i=movimiento.indexOf("x");
		if (i!=-1) {
			haycaptura=true;
			if (movimiento.length()<i+2) {
				return -10;
			}
			movimiento=movimiento.substring(0,i)+movimiento.substring(i+1);
		}
		// Castling is coded as origin 64 with target 0 or 1 for White's short or long castling and
		// 2 or 3 for Black's; avanzaMovimiento turns this into king and rook moves. Both the O and
		// the zero spellings are accepted.
		if (movimiento.startsWith("O-O-O") || movimiento.startsWith("0-0-0")) {
			if (j==0) {
				pi=8;
				numcasini=64;
				numcasfin=1;
			} else {
				pi=-8;
				numcasini=64;
				numcasfin=3;
			}
			captura=0;
		} else if (movimiento.startsWith("O-O") || movimiento.startsWith("0-0")) {
			if (j==0) {
				pi=8;
				numcasini=64;
				numcasfin=0;
			} else {
				pi=-8;
				numcasini=64;
				numcasfin=2;
			}
			captura=0;
		} else {
			//tomo la pieza
			int suma=0;
			if (movimiento.startsWith(inicialpz[idiomaTrabajo][0])) {
				if (j==0) pi=2;
				else pi=-2;
			} else if (movimiento.startsWith(inicialpz[idiomaTrabajo][1])) {
				if (j==0) pi=3;
				else pi=-3;
			} else if (movimiento.startsWith(inicialpz[idiomaTrabajo][2])) {
				if (j==0) pi=5;
				else pi=-5;
			} else if (movimiento.startsWith(inicialpz[idiomaTrabajo][3])) {
				if (j==0) pi=6;
				else pi=-6;
			} else if (movimiento.startsWith(inicialpz[idiomaTrabajo][4])) {
				if (j==0) pi=8;
				else pi=-8;
			} else if (movimiento.charAt(0)>='a' && movimiento.charAt(0)<='h') {
				if (j==0) pi=1;
				else pi=-1;
				// A promotion written without '=', as "e8Q", gets the '=' inserted when a pawn
				// reaches the last rank with a piece letter at the end.
				if (movimiento.indexOf("=")==-1 &&
						(movimiento.endsWith(inicialpz[idiomaTrabajo][3]) || movimiento.endsWith(inicialpz[idiomaTrabajo][2]) || movimiento.endsWith(inicialpz[idiomaTrabajo][1]) || movimiento.endsWith(inicialpz[idiomaTrabajo][0])) &&
						(pi==1 && movimiento.charAt(movimiento.length()-2)=='8' || (pi==-1 && movimiento.charAt(movimiento.length()-2)=='1'))
					) {
					movimiento=movimiento.substring(0, movimiento.length()-1)+"="+movimiento.substring(movimiento.length()-1);
				}
				// The promoted piece is added to the target as an offset. For White: queen 0, rook
				// 8, bishop 16, knight 24. For Black the same plus 80, except the queen. So
				// White's e8=N is 60+24=84 and Black's e1=R is 4+88=92; avanzaMovimiento decodes
				// these.
				i=movimiento.indexOf("=");
				if (i!=-1) {
					if (i==movimiento.length()) return -20;
					String cadena=movimiento.substring(i+1, i+2);
					if (cadena.equals(inicialpz[idiomaTrabajo][3])) {
						suma=0;
					} else if (cadena.equals(inicialpz[idiomaTrabajo][2])) {
						suma=8;
					} else if (cadena.equals(inicialpz[idiomaTrabajo][1])) {
						suma=16;
					} else if (cadena.equals(inicialpz[idiomaTrabajo][0])) {
						suma=24;
					} else return -30;
					if (suma!=0 && pi==-1) {
						suma+=80;
					}
					movimiento=movimiento.substring(0, i);
				}
			} else return -11;
			// In long notation the squares sit at fixed places. A pawn's origin is at characters
			// 0-1 and its target at 3-4 ("e2-e4"), or at 2-3 once the x is removed. A piece's
			// squares are at 1-2 and 4-5, or 3-4. A pawn capture onto an empty square records the
			// opposing pawn as captured.
			if (formato==1) {
				if (pi==1 || pi==-1) {
					numcasini=numCasilla(movimiento.substring(0, 2));
					if (numcasini==-1) return -50;
					if (!haycaptura) {
						numcasfin=numCasilla(movimiento.substring(3, 5));
					} else {
						numcasfin=numCasilla(movimiento.substring(2, 4));
					}
					if (numcasfin==-1) return -40;
					if (movimiento.charAt(2)=='-') captura=0;
					else captura=tablero[columna_imagen(numcasfin)][fila_imagen(numcasfin)]!=0?tablero[columna_imagen(numcasfin)][fila_imagen(numcasfin)]:(j==0?-1:1);
					numcasfin+=suma;
				} else {
					numcasini=numCasilla(movimiento.substring(1, 3));
					if (numcasini==-1) return -50;
					if (!haycaptura) {
						if (movimiento.length()<6) {
							return -52;
						}
						numcasfin=numCasilla(movimiento.substring(4, 6));
					} else {
						if (movimiento.length()<5) {
							return -52;
						}
						numcasfin=numCasilla(movimiento.substring(3, 5));
					}
					if (numcasfin==-1) return -40;
					captura=tablero[columna_imagen(numcasfin)][fila_imagen(numcasfin)];
				}
			} else {
				int c1,c2,fcfmov,ccfmov,ccilin;
				// Short notation for pawns: two characters mean a push, three a capture from an
				// adjacent file, four both squares.
				if (pi==1 || pi==-1) {
					// For a push, the origin is the side's pawn one row behind the target, or two
					// rows behind when the target is on rank 4 for White or rank 5 for Black. So
					// "e4" with no pawn on e3 starts from e2 (12). When neither applies, the move
					// is read as an en-passant capture without x: an empty rank-6 target beside an
					// enemy pawn, reached diagonally.
					if (movimiento.length()==2) {
						numcasfin=numCasilla(movimiento);
						if (numcasfin==-1) return -40;
						c1=fila_imagen(numcasfin);
						c2=columna_imagen(numcasfin);
						if (pi==1) {
							if (tablero[c2][c1-1]==1) {
								numcasini=(c1-1)*8+c2;
								captura=0;
							} else if (c1==3 && tablero[c2][c1-2]==1) {
								numcasini=(c1-2)*8+c2;
								captura=0;
							} else {
								if (tablero[c2][c1]!=0) return -50;
								if (c1!=5 || tablero[c2][4]!=-1) return -52;
								if (c2>0 && tablero[c2-1][c1-1]==1) {
									numcasini=(c1-1)*8+(c2-1);
									haycaptura=true;
									captura=-1;
								} else if (c2<7 && tablero[c2+1][c1-1]==1) {
									numcasini=(c1-1)*8+(c2+1);
									haycaptura=true;
									captura=-1;
								} else {
									return -53;
								}
							}
						} else {
							if (tablero[c2][c1+1]==-1) {
								numcasini=(c1+1)*8+c2;
								captura=0;
							} else if (c1==4 && tablero[c2][c1+2]==-1) {
								numcasini=(c1+2)*8+c2;
								captura=0;
							} else {
								if (tablero[c2][c1]!=0) return -60;
								if (c1!=2 || tablero[c2][3]!=1) return -62;
								if (c2>0 && tablero[c2-1][c1+1]==-1) {
									numcasini=(c1+1)*8+(c2-1);
									haycaptura=true;
									captura=1;
								} else if (c2<7 && tablero[c2+1][c1+1]==-1) {
									numcasini=(c1+1)*8+(c2+1);
									haycaptura=true;
									captura=1;
								} else {
									return -63;
								}
							}
						}
					} else if (movimiento.length()==3) {
						if (!haycaptura) return -70;
						numcasfin=numCasilla(movimiento.substring(1, 3));
						if (numcasfin==-1) return -80;
						// "exd5" arrives here as "ed5". The first letter is the origin file, which
						// must be next to the target's file, and the origin row is one behind the
						// target. An empty target is accepted only as en passant, with the enemy
						// pawn beside it.
						ccilin=movimiento.charAt(0)-'a';
						if (ccilin<0 || ccilin>7) return -90;
						c1=fila_imagen(numcasfin);
						c2=columna_imagen(numcasfin);
						if (ccilin!=c2+1 && ccilin!=c2-1) return -100;
						if (pi==1) {
							if (tablero[ccilin][c1-1]!=1) return -110;
							numcasini=(c1-1)*8+ccilin;
						} else {
							if (tablero[ccilin][c1+1]!=-1) return -120;
							numcasini=(c1+1)*8+ccilin;
						}
						if (tablero[c2][c1]==0) {
							if (pi==1) {
								if (c1!=5 || tablero[c2][4]!=-1) return -130;
								captura=-1;
							} else {
								if (c1!=2 || tablero[c2][3]!=1) return -140;
								captura=1;
							}
						} else {
							captura=tablero[c2][c1];
						}
					} else {
						// Four characters give both squares directly. With an x, the same
						// en-passant rule applies to an empty target.
						if (movimiento.length()==4) {
							numcasini=numCasilla(movimiento.substring(0, 2));
							if (numcasini==-1) return -150;
							numcasfin=numCasilla(movimiento.substring(2, 4));
							if (numcasfin==-1) return -160;
							if (!haycaptura) {
								captura=tablero[columna_imagen(numcasfin)][fila_imagen(numcasfin)];
							} else {
								c1=fila_imagen(numcasfin);
								c2=columna_imagen(numcasfin);
								if (tablero[c2][c1]==0) {
									if (pi==1) {
										if (c1!=5 || tablero[c2][4]!=-1) return -170;
										captura=-1;
									} else {
										if (c1!=2 || tablero[c2][3]!=1) return -180;
										captura=1;
									}
								} else {
									captura=tablero[c2][c1];
								}
							}
						} else {
							return -190;
						}
					}
					numcasfin+=suma;
				} else {
					// df/dc: row or column given to tell apart two equal pieces, -1 if none
					int df,dc;
					// "Nf3" has three characters. In "Nbd2" or "N1f3" the second character is a
					// file letter or a rank digit that narrows the search; a value above '9' means
					// a letter.
					if (movimiento.length()==3) {
						df=-1;
						dc=-1;
						numcasfin=numCasilla(movimiento.substring(1));
					} else if (movimiento.length()==4) {
						c2=movimiento.charAt(1);
						if (c2>'9') {
							dc=c2-'a';
							if (dc<0 || dc>7) return -200;
							df=-1;
						} else {
							df=c2-'1';
							if (df<0 || df>7) return -210;
							dc=-1;
						}
						numcasfin=numCasilla(movimiento.substring(2));
					} else {
						return -220;
					}
					if (numcasfin==-1) return -230;
					// For the king, the first king of that color found, scanning from a1 row by
					// row, is taken as origin. The target is not checked against it.
					if (pi==8 || pi==-8) {
						numcasini=-1;
						for (int i2=0; i2<8; i2++) {
							for (int i3=0; i3<8; i3++) {
								if (tablero[i3][i2]==pi) {
									numcasini=i2*8+i3;
									break;
								}
							}
							if (numcasini!=-1) {
								break;
							}
						}
						if (numcasini==-1) return -240;
					} else {
						// For the other pieces, the rows and columns allowed by the disambiguation
						// are scanned from a1 row by row. The first piece of the right kind whose
						// move rule (mov_c, mov_a, mov_t, mov_d) reaches the target becomes the
						// origin; -260 if none does.
						fcfmov=fila_imagen(numcasfin);
						ccfmov=columna_imagen(numcasfin);
						int fi,ff,ci,cf;
						if (df==-1) {
							fi=0;
							ff=8;
						} else {
							fi=df;
							ff=df+1;
						}
						if (dc==-1) {
							ci=0;
							cf=8;
						} else {
							ci=dc;
							cf=dc+1;
						}
						numcasini=-1;
						for (int i2=fi; i2<ff; i2++) {
							for (int i3=ci; i3<cf; i3++) {
								if (tablero[i3][i2]==pi) {
									if (pi==2 || pi==-2) {
										if (mov_c(i2,i3,fcfmov,ccfmov)==0) {
											numcasini=i2*8+i3;
											break;
										}
									} else if (pi==3 || pi==-3) {
										if (mov_a(i2,i3,fcfmov,ccfmov)==0) {
											numcasini=i2*8+i3;
											break;
										}
									} else if (pi==5 || pi==-5) {
										if (mov_t(i2,i3,fcfmov,ccfmov)==0) {
											numcasini=i2*8+i3;
											break;
										}
									} else if (pi==6 || pi==-6) {
										if (mov_d(i2,i3,fcfmov,ccfmov)==0) {
											numcasini=i2*8+i3;
											break;
										}
									} else return -250;
								}
							}
							if (numcasini!=-1) {
								break;
							}
						}
						if (numcasini==-1) return -260;
					}
					// The captured code is whatever stands on the target, 0 when it is empty.
					captura=tablero[columna_imagen(numcasfin)][fila_imagen(numcasfin)];
				}
			}
		}
		this.movpieza[reg]=pi;
		this.movdesde[reg]=numcasini;
		this.movhasta[reg]=numcasfin;
		if (haycaptura && captura==0) {
			return -270;
		}
		movcaptu[reg]=captura;
		return 0;
	}

	/**
	 * Converts a square name to row*8+column, so "e4" gives 3*8+4=28. Returns -1 unless the name
	 * is a file a-h followed by a rank 1-8.
	 */
	private int numCasilla(String casilla) {
		if (casilla.trim().length()==2) {
			int c=casilla.charAt(0)-'a';
			if (c<0 || c>7) return -1;
			int v=casilla.charAt(1)-'1';
			if (v<0 || v>7) return -1;
			return v*8+c;
		}
		return -1;
	}

	/**
	 * Returns 0 when a knight on row vi, column hi reaches row vf, column hf. Each of the eight
	 * jumps is guarded by bounds so none leaves the board, and occupancy is not checked.
	 */
	private int mov_c(int vi,int hi,int vf,int hf) {
		if ((vi<6 && hi<7 && vf==vi+2 && hf==hi+1) ||
			(vi<7 && hi<6 && vf==vi+1 && hf==hi+2) ||
			(vi>0 && hi<6 && vf==vi-1 && hf==hi+2) ||
			(vi>1 && hi<7 && vf==vi-2 && hf==hi+1) ||
			(vi>1 && hi>0 && vf==vi-2 && hf==hi-1) ||
			(vi>0 && hi>1 && vf==vi-1 && hf==hi-2) ||
			(vi<7 && hi>1 && vf==vi+1 && hf==hi-2) ||
			(vi<6 && hi>0 && vf==vi+2 && hf==hi-1)
		) {
			return 0;
		}
		return -1;
	}

	/**
	 * Walks the four diagonals one step at a time. The target is matched before the occupancy
	 * test, so an occupied capture square counts as reached, while any other occupied square ends
	 * that direction. Returns 0 if the target is reached, -1 otherwise.
	 */
	private int mov_a(int vi,int hi,int vf,int hf) {
		int h=hi,v=vi;
		while (true) {
			if (v<7 && h<7) {
				v++;
				h++;
				if (vf==v && hf==h) return 0;
				if (tablero[h][v]!=0) break;
			} else break;
		}
		h=hi;
		v=vi;
		while (true) {
			if (v>0 && h<7) {
				v--;
				h++;
				if (vf==v && hf==h) return 0;
				if (tablero[h][v]!=0) break;
			} else break;
		}
		h=hi;
		v=vi;
		while (true) {
			if (v>0 && h>0) {
				v--;
				h--;
				if (vf==v && hf==h) return 0;
				if (tablero[h][v]!=0) break;
			} else break;
		}
		h=hi;
		v=vi;
		while (true) {
			if (v<7 && h>0) {
				v++;
				h--;
				if (vf==v && hf==h) return 0;
				if (tablero[h][v]!=0) break;
			} else break;
		}
		return -1;
	}

    /**
     * Does the same walk along the row and the column for a rook.
     */
    private int mov_t(int vi,int hi,int vf,int hf) {
    	int h=hi,v=vi;
    	while (true) {
    		if (v<7) {
    			v++;
    			if (vf==v && hf==h) return 0;
    			if (tablero[h][v]!=0) break;
    		} else break;
    	}
    	h=hi;
    	v=vi;
    	while (true) {
    		if (h<7) {
    			h++;
    			if (vf==v && hf==h) return 0;
    			if (tablero[h][v]!=0) break;
    		} else break;
    	}
    	h=hi;
    	v=vi;
    	while (true) {
    		if (v>0) {
    			v--;
    			if (vf==v && hf==h) return 0;
    			if (tablero[h][v]!=0) break;
    		} else break;
    	}
    	h=hi;
    	v=vi;
    	while (true) {
    		if (h>0) {
    			h--;
    			if (vf==v && hf==h) return 0;
    			if (tablero[h][v]!=0) break;
    		} else break;
    	}
    	return -1;
    }

    /**
     * A queen reaches the target when either the bishop walk or the rook walk does.
     */
    private int mov_d(int vi,int hi,int vf,int hf) {
    	if (mov_a(vi,hi,vf,hf)!=0 && mov_t(vi,hi,vf,hf)!=0) return -1;
    	return 0;
    }

	/**
	 * posicionFEN is emptied so that interpretaPGN treats a game as standard unless a FEN tag is
	 * read. annotator is emptied as well rather than set to "?".
	 */
	private void iniciaTAG() {
		event="?";
		site="?";
		date="?";
		round="?";
		white="?";
		black="?";
		result="";
		eco="?";
		whiteelo="?";
		blackelo="?";
		annotator="";
		posicionFEN="";
	}

	/**
	 * Fills tableroinicial with the standard start. Row 0 holds 5, 2, 3, 6, 8, 3, 2, 5 (rook to
	 * rook), row 1 white pawns, row 6 black pawns, and row 7 the negated row 0; rows 2 to 5 are
	 * cleared. tablero is untouched until posicionDePartida runs.
	 */
	public void posicionInicialClasica() {
		int fila,columna;
		for (fila=2; fila<6; fila++) {
			for (columna=0; columna<8; columna++) {
				tableroinicial[columna][fila]=0;
			}
		}
		tableroinicial[0][0]=5;
		tableroinicial[1][0]=2;
		tableroinicial[2][0]=3;
		tableroinicial[3][0]=6;
		tableroinicial[4][0]=8;
		tableroinicial[5][0]=3;
		tableroinicial[6][0]=2;
		tableroinicial[7][0]=5;
		for (columna=0; columna<8; columna++) {
			tableroinicial[columna][1]=1;
			tableroinicial[columna][6]=-1;
			tableroinicial[columna][7]=-tableroinicial[columna][0];
		}
	}

	/**
	 * Copies the start position into the working board. This runs before the moves are parsed and
	 * again for each replayed branch.
	 */
	private void posicionDePartida() {
		int fila,columna;
		for (fila=0; fila<8; fila++) {
			for (columna=0; columna<8; columna++) {
				tablero[columna][fila]=tableroinicial[columna][fila];
			}
		}
	}

	/**
	 * Plays record reg on tablero and stores its castling rights. The rights come from the parent
	 * record, so the parent must already hold them; the root gets them from enroqueinicial.
	 */
	private void avanzaMovimiento(int reg) {
		int indpar,indlleg;
		int pieza=movpieza[reg];
		int desde=movdesde[reg];
		int hasta=movhasta[reg];
		// Castling rights left after the move (1 K, 2 Q, 4 k, 8 q): castling or a king move drops
		// its side's two, a move from or onto a rook's corner drops that one.
		int enroque=movenroque[movant[reg]];
		if (desde==64) enroque&=hasta<2 ? 12 : 3;
		else {
			if (pieza==8) enroque&=12;
			if (pieza==-8) enroque&=3;
			if (desde==7 || hasta==7) enroque&=14;
			if (desde==0 || hasta==0) enroque&=13;
			if (desde==63 || hasta==63) enroque&=11;
			if (desde==56 || hasta==56) enroque&=7;
		}
		movenroque[reg]=enroque;
		// Castling moves king and rook on the back ranks. Short castling for White takes the king
		// from 4 to 6 and the rook from 7 to 5, and long castling takes the king to 2 and the rook
		// from 0 to 3; Black's use 60, 63, 56 the same way.
		if (desde==64) {
			switch (hasta) {
			case 0:
				avanzaPieza(8,4,6);
				avanzaPieza(5,7,5);
				break;
			case 1:
				avanzaPieza(8,4,2);
				avanzaPieza(5,0,3);
				break;
			case 2:
				avanzaPieza(-8,60,62);
				avanzaPieza(-5,63,61);
				break;
			case 3:
				avanzaPieza(-8,60,58);
				avanzaPieza(-5,56,59);
				break;
			}
		} else {
			indpar=desde;
			indlleg=hasta;
			int pl=pieza;
			// Promotion codes are decoded back to piece and square. For White: above 79 is a
			// knight (minus 24), above 71 a bishop (minus 16), above 63 a rook (minus 8), and 56
			// to 63 a queen. For Black, 8 to 87 are ordinary targets, below 8 a queen, and 88-95,
			// 96-103 and 104 up a rook, bishop or knight.
			if (pieza==1) {
				if (indlleg>55) {
					if (indlleg>79) {
						pl=2;
						indlleg-=24;
					} else {
						if (indlleg>71) {
							pl=3;
							indlleg-=16;
						} else {
							if (indlleg>63) {
								pl=5;
								indlleg-=8;
							} else {
								pl=6;
							}
						}
					}
				} else {
					// A white pawn leaving row 4 diagonally onto an empty square captures en
					// passant, so the pawn one row below the target is removed. The black case
					// mirrors this from row 3.
					if (fila_imagen(indpar)==4) { //al paso
						if (columna_imagen(indpar)!=columna_imagen(indlleg)) {
							if (tablero[columna_imagen(indlleg)][fila_imagen(indlleg)]==0) {
								tablero[columna_imagen(indlleg-8)][fila_imagen(indlleg-8)]=0;
							}
						}
					}
				}
			} else if (pieza==-1) {
				if (indlleg>=8 && indlleg<=87) {
					if (fila_imagen(indpar)==3) { //al paso
						if (columna_imagen(indpar)!=columna_imagen(indlleg)) {
							if (tablero[columna_imagen(indlleg)][fila_imagen(indlleg)]==0) {
								tablero[columna_imagen(indlleg+8)][fila_imagen(indlleg+8)]=0;
							}
						}
					}
				} else {
					if  (indlleg<8)	{
						pl=-6;
					} else if (indlleg>103) {
						pl=-2;
						indlleg-=104;
					} else if (indlleg>95) {
						pl=-3;
						indlleg-=96;
					} else {
						pl=-5;
						indlleg-=88;
					}
				}
			}
			avanzaPieza(pl,indpar,indlleg);
		}
	}

	/**
	 * Empties the origin and writes the piece on the target, which also removes any captured piece
	 * standing there.
	 */
	private void avanzaPieza(int pieza,int indpar,int indlleg) {
		tablero[columna_imagen(indpar)][fila_imagen(indpar)]=0;
		tablero[columna_imagen(indlleg)][fila_imagen(indlleg)]=pieza;
	}

	/**
	 * Only the last error is kept. Callers also set i=c, so the current sequence stops while
	 * queued ones are still parsed.
	 */
	private void marcaError(String e) {
		errnum=2;
		errmsg=e;
	}

	/**
	 * Returns the index, 1 to 15, of the color name in that language's colores row, compared
	 * ignoring case, or 2 when the name is unknown. The index is stored as the color of marked
	 * squares and arrows.
	 */
	public char sacaColor(String cn,int idiomaEXT) {
		for (char i=1; i<16; i++) {
			if (cn.equalsIgnoreCase(colores[idiomaEXT][i])) {
				return i;
			}
		}
		return 2;
	}
}
