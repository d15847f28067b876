/*
 * Holds string constants for building HTML pages with embedded CSS and JavaScript. They come in
 * three kinds: bare tags, tag fragments left open for attributes or content, and templates with
 * %s, %d and %c slots for String.format. Names ending in CL add a trailing newline, and names
 * starting with F close what the matching opener starts. Several constants are paired, so a caller
 * must write the opener, then the content, then the closer. Every field except HTMLESP is a
 * mutable static. Derived values such as CSSdeffgjug are joined once when the class loads, so
 * reassigning a base field later does not change them.
 */
package alberto.interajedrez.chesspos3d;

/**
 * Clase que reúne constantes útiles para html e internas de la aplicación dentro de algunas etiquetas (como id=, <i>etc</i>)
 *
 */
public class EtqHTML {
    /**
     * The scheme prefix ends with the double slash, so a host can be appended directly.
     */
    public static String protocolohttp = "http://";
    public static String protocoloabout = "about:blank";
    /**
     * The extensions include the leading dot, so a base name plus extensionhtm gives, for example,
     * "index.htm".
     */
    public static String extensionhtm = ".htm";
    public static String extensionhtml = ".html";
    public static String HTML = "<html>";
    public static String HTMLCL = "<html>\n";
    public static String FHTML = "</html>";
    public static String FHTMLCL = "</html>\n";
    public static String TITLE = "<title>";
    public static String FTITLE = "</title>\n";
    /**
     * The Content-Type and Content-Language meta tags take their value through %s. Each already
     * ends in a newline, so head lines can be appended one after another.
     */
    public static String METACT = "<meta http-equiv=\"Content-Type\" content=\"%s\">\n";
    public static String METACLES = "<meta http-equiv=\"Content-Language\" content=\"%s\">\n";
    public static String METAGEN = "<meta name=\"Generator\" content=\"InterAjedrez\">\n";
    public static String HEAD = "<head>";
    public static String HEADCL = "<head>\n";
    public static String FHEAD = "</head>";
    public static String FHEADCL = "</head>\n";
    public static String STYLE = "<style>";
    public static String STYLET = "<style type=\"text/css\">";
    public static String STYLETCL = "<style type=\"text/css\">\n";
    public static String FSTYLE = "</style>";
    public static String FSTYLECL = "</style>\n";
    public static String SCRIPTJ = "<script type=\"text/javascript\">";
    public static String SCRIPTJCL = "<script type=\"text/javascript\">\n";
    public static String FSCRIPT = "</script>";
    public static String FSCRIPTCL = "</script>\n";
    public static String BODY = "<body>";
    public static String BODYCL = "<body>\n";
    public static String FBODY = "</body>";
    public static String FBODYCL = "</body>\n";
    public static String BR = "<br>";
    public static String BRCL = "<br>\n";
    public static String HR = "<hr>";
    public static String HRCL = "<hr>\n";
    /**
     * These font openers set a face and a size of 1 or 2. Close them with FFONT, or with FFP or
     * FFTD when they are opened inside a paragraph or cell.
     */
    public static String FFVS1 = "<font face=\"verdana\" size=\"1\">";
    public static String FFVS2 = "<font face=\"verdana\" size=\"2\">";
    public static String FFONT = "</font>";
    public static String B = "<b>";
    public static String FB = "</b>";
    public static String P = "<p>";
    public static String PCL = "<p>\n";
    public static String FP = "</p>";
    public static String FPCL = "</p>\n";
    public static String PALEFT = "<p align=\"left\">";
    public static String PACENTER = "<p align=\"center\">";
    /**
     * Opens both a centred paragraph and a font, so it needs FFP, which closes the font before the
     * paragraph to keep the nesting valid.
     */
    public static String PACFVS2 = "<p align=\"center\"><font face=\"verdana\" size=\"2\">";
    public static String FA = "</a>";
    public static String TR = "<tr>";
    public static String FTR = "</tr>";
    public static String TD = "<td>";
    public static String TDACVM = "<td align=\"center\" valign=\"middle\">";
    public static String TDALVT = "<td align=\"left\" valign=\"top\">";
    public static String TDARVT = "<td align=\"right\" valign=\"top\">";
    public static String FTD = "</td>";
    /**
     * Both table openers carry class tc, which the .tc rule in CSStc styles. TABLET1 takes the
     * cell padding through %d, so 3 gives cellpadding="3".
     */
    public static String TABLET0 = "<table class=\"tc\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">";
    public static String TABLET1 = "<table class=\"tc\" border=\"0\" cellpadding=\"%d\" cellspacing=\"0\">";
    public static String FTABLE = "</table>";
    public static String DIVACENTER = "<div align=\"center\">";
    public static String FDIV = "</div>";
    public static String CENTER = "<center>";
    public static String FCENTER = "</center>";
    public static String FFP = "</font></p>";
    public static String FFTD = "</font></td>";
    public static String INICOM = "<!--";
    public static String FINCOM = "-->";
    /**
     * ETMUL1, ETMUL2 and ETMUL3 frame content in a one-cell bordered table. The content goes
     * between ETMUL2 and ETMUL3, and ETMUL3 closes the paragraph, cell, row and table in that
     * order.
     */
    public static String ETMUL1 = "<table border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" bordercolor=\"#FF0000\">";
    public static String ETMUL2 = "<tr><td><p align=\"center\">";
    public static String ETMUL3 = "</p></td></tr></table>";
    /**
     * The two %s values are joined with nothing between them, so String.format(IMGDIA1, "img/",
     * "a.png") gives src="img/a.png". IMGDIA2 also takes width and height as integers.
     */
    public static String IMGDIA1 = "<img border=\"0\" src=\"%s%s\">";
    public static String IMGDIA2 = "<img border=\"0\" src=\"%s%s\" width=\"%d\" height=\"%d\">";
    /**
     * DIVORIGINI first closes an open paragraph and DIVORIGFIN reopens one, so the pair only nests
     * correctly inside text already wrapped in a <p>.
     */
    public static String DIVORIGINI = "</p><div style='border-style: double;border-width: 1px;padding: 1px 4px;'>";
    public static String DIVORIGFIN = "<br></div><p>";
    public static String TABLANOR = "<table border=\"1\" width=\"100%\" cellspacing=\"0\">";
    /**
     * The NOTASTDC cells leave the font open for the caller's text and are closed with FFTD. The
     * NOTASTDD cells are complete and only take a number, shown in bold in the 15% variant.
     */
    public static String NOTASTDC14 = "<td width=\"14%\" align=\"center\"><font face=\"verdana\" size=\"2\">";
    public static String NOTASTDC15 = "<td width=\"15%\" align=\"center\"><font face=\"verdana\" size=\"2\">";
    public static String NOTASTDC16 = "<td width=\"16%\" align=\"center\"><font face=\"verdana\" size=\"2\">";
    public static String NOTASTDC17 = "<td width=\"17%\" align=\"center\"><font face=\"verdana\" size=\"2\">";
    public static String NOTASTDD14 = "<td width=\"14%\" align=\"right\"><font face=\"verdana\" size=\"2\">%d</font></td>";
    public static String NOTASTDD15 = "<td width=\"15%\" align=\"right\"><font face=\"verdana\" size=\"2\"><b>%d</b></font></td>";
    public static String NOTASFTEV = "<font face=\"verdana\" size=\"2\" color=\"#008000\">";
    /**
     * CURSOS01 opens a centred paragraph and font for a heading. CURSOS02 closes them and opens a
     * left-aligned paragraph and font, which the caller must close with FFP.
     */
    public static String CURSOS01 = "<p align=\"center\"><font face=\"Verdana\" size =\"3\" color=\"#008000\">";
    public static String CURSOS02 = "</font></p><p align=\"left\"><font face=\"Verdana\" size =\"2\">";
    public static String CURSOS03 = "<td align=\"right\"><font face=\"verdana\" size=\"2\">%d</font></td>";
    public static String NOBR = "<nobr>";
    public static String FNOBR = "</nobr>";
    /**
     * Same text as BRCL.
     */
    public static String BRAL = "<br>\n";

    /**
     * These selector openers, brace included, are the exact prefixes of the matching CSS templates
     * below; for example, CSSininj begins CSSnj.
     */
    public static String CSSininj = ".nj {";
    public static String CSSininv = ".nv {";
    public static String CSSinij = ".j {";
    public static String CSSiniv = ".v {";
    public static String CSSinicj = ".cj {";
    public static String CSSinicv = ".cv {";
    public static String CSSinict = ".ct {";
    public static String CSSinibody = "body {";
    public static String CSSinitable = "table {";
    public static String CSSinibutton = "button {";
    /**
     * Six hex digits without '#', the form that the #%s slots in the CSS templates expect.
     */
    public static String CSScdef = "00ff00";
    /**
     * Fills the last %s of the colour templates to make text bold, while an empty string there
     * leaves it normal. For example, String.format(CSSnj, "serif", 10, "000000", CSSneg) yields
     * ".nj {font-family: serif; font-size: 10pt; color: #000000; font-weight: bold;}" plus a
     * newline.
     */
    public static String CSSneg = " font-weight: bold;";
    public static String CSSinifgjug = ".figurinesjug";
    /**
     * Built from the selector constant, so this font-family rule and the figurine spans below
     * share one class name.
     */
    public static String CSSdeffgjug = CSSinifgjug + " {font-family: %s;}\n";
    public static String CSSinifgdia = ".figurinesdia";
    public static String CSSdeffgdia = CSSinifgdia + " {font-family: %s;}\n";
    /**
     * Each template takes its arguments in slot order. A wrong type, such as a String for %d,
     * makes String.format throw IllegalFormatConversionException.
     */
    public static String CSSnj = ".nj {font-family: %s; font-size: %dpt; color: #%s;%s}\n";
    public static String CSSnv = ".nv {font-family: %s; font-size: %dpt; color: #%s;%s}\n";
    public static String CSSfun = ".fun {font-size: %dpt;}\n";
    public static String CSSfuntxt = ".funtxt {font-size: %dpt; color:#700000}\n";
    public static String CSSj = ".j {font-family: %s; font-size: %dpt; text-decoration: none; color: #%s;%s}\n";
    public static String CSSv = ".v {font-family: %s; font-size: %dpt; text-decoration: none; color: #%s;%s}\n";
    public static String CSStj = ".tj {font-family: %s; font-size: %dpt; color: #%s;%s}\n";
    public static String CSStv = ".tv {font-family: %s; font-size: %dpt; color: #%s;%s}\n";
    public static String CSScj = ".cj {background: #%s; text-decoration: none;%s}\n";
    public static String CSScv = ".cv {background: #%s; text-decoration: none;%s}\n";
    public static String CSSct = ".ct {background: #%s; text-decoration: none;%s}\n";
    public static String CSStc = ".tc {font-family: %s; font-size: %dpt;}\n";
    public static String CSSnr = ".nr {font-family: %s; font-size: %dpt; color: #%s;}\n";
    public static String CSSbody = "body {font-family: %s; font-size: %dpt;}\n";
    public static String CSStable = "table {font-family: %s; font-size: %dpt;}\n";
    public static String CSSbutton = "button {font-family: %s; font-size: %dpt;}\n";
    /**
     * Used as the id inside SPANvte, so any lookup of that span by id must use this same value.
     */
    public static String IAVaTe = "IAVaTe";
    public static String SPANnj = "<span class=\"nj\">";
    public static String SPANnv = "<span class=\"nv\">";
    /**
     * A complete span that puts a number in square brackets; 12 gives [12].
     */
    public static String SPANnr = "<span class=\"nr\">[%d]</span>";
    public static String SPANtj = "<span class=\"tj\">";
    public static String SPANtv = "<span class=\"tv\">";
    public static String SPANtc = "<span class=\"tc\">";
    public static String SPANvte = "<span id=\"" + IAVaTe + "\">";
    /**
     * The fun and funtxt spans wrap a whole %s value and close themselves, unlike the open spans
     * above, which need FSPAN.
     */
    public static String SPANfunjug = "<span class=\"fun\">%s</span>";
    public static String SPANfunjugtxt = "<span class=\"funtxt\">%s</span>";
    /**
     * Ends without '>' so the variants below can append the closing bracket together with their
     * own markup.
     */
    public static String SPANfgjugini = "<span class=\"figurinesjug\"";
    /**
     * All move figurine spans share SPANfgjugini so they match the .figurinesjug rule; %c expects
     * a single char argument.
     */
    public static String SPANfgjug = SPANfgjugini + ">%c</span>";
    /**
     * Same single-char slot as SPANfgjug, with strong, bold or italic markup inside the span.
     */
    public static String SPANfgjugs = SPANfgjugini + "><strong>%c</strong></span>";
    public static String SPANfgjugn = SPANfgjugini + "><b>%c</b></span>";
    public static String SPANfgjugi = SPANfgjugini + "><i>%c</i></span>";
    /**
     * Sets the size inline at 20pt; CSSdeffgdia only supplies the font family for this class.
     */
    public static String SPANfgdia = "<span class=\"figurinesdia\" style=\"font-size: 20pt\">";
    public static String FSPAN = "</span>";
    /**
     * These anchor openers are left without '>' so attributes such as href can follow. All three
     * give ids of the form J plus a number, such as J5, and class j or v ties them to the CSSj and
     * CSSv rules.
     */
    public static String CSSjugid = "<a class=\"j\" id=\"J%d\"";
    public static String CSSvarid = "<a class=\"v\" id=\"J%d\"";
    public static String CSSid = "<a id=\"J%d\"";
    /**
     * Function-name prefixes without their arguments.
     */
    public static String fJSscrollElemento = "function scrollelemento";
    /**
     * Unlike fJSscrollElemento, these end with the opening parenthesis, so text starting with one
     * of them names exactly that function and not a longer name.
     */
    public static String fJSscrollInicio = "function scrollinicio(";
    public static String fJSajustaScroll = "function ajustascroll(";
    public static String fJSponZoom = "function ponzoomdocumento(";
    public static String fJSvisOcul = "function visocul(";
    public static String fJStamFuente = "function tamfuente(";
    /**
     * Etiquetas especiales en forma de comentario html
     */
    public static final String[] HTMLESP = {INICOM + "indice-enlaces" + FINCOM,
        INICOM + "pgn=",
        INICOM + "pgn='",
        INICOM + "fondo-jugadas:",
        INICOM + "cursor-jugadas:",
        INICOM + "cursor-marcast:",
        INICOM + "inicio-enlazar-pgn" + FINCOM,
        INICOM + "fin-enlazar-pgn" + FINCOM,
        INICOM + "evita enlazar-pgn" + FINCOM,
        INICOM + "fin evita enlazar-pgn" + FINCOM, "'" + FINCOM,
        INICOM + "boton-ocultar" + FINCOM,
        INICOM + "no-enlazar-pgn" + FINCOM,
        INICOM + "fondo-jugadasv:",
        INICOM + "cursor-jugadasv:",
        INICOM + "fondo-txt:",
        INICOM + "cursor-txt:",
        INICOM + "sin-scroll" + FINCOM,
        INICOM + "problema-cae"};
}
