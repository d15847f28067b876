package alberto.interajedrez.chesspos3d;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Organiza las traducciones según la lengua. Las traducciones se leen de un fichero
 * con líneas de la forma idioma;número;"texto".
 *
 */
public class Idioma {

    /**
     * Código del idioma en uso (se usa para elegir los textos)
     */
    public static int lengua = 0;
    /**
     * Número de idiomas soportados
     */
    public static final int NUMIDIOMAS = 2;
    /**
     * Número de rotulaciones por idioma
     */
    public static final int NUMROTIDIOMAS = 26;
    /**
     * Rotulaciones según el idioma
     */
    public static String[][] rot = new String[NUMIDIOMAS][NUMROTIDIOMAS];
    /**
     * Número de mensajes por idioma
     */
    public static final int NUMMSGIDIOMAS = 68;
    /**
     * Mensajes según el idioma
     */
    public static String[][] msg = new String[NUMIDIOMAS][NUMMSGIDIOMAS];

    /**
     * Carga las rotulaciones (cual = 0) o los mensajes (cual = 1) de un fichero
     * @param fuente InputStream
     * @param cual int
     * @return int -1 si todo es correcto, otro valor es un código de error
     */
    public static int LeeIdiomas(InputStream fuente, int cual) {
        // Returns -1 on success, -1 for an unknown cual as well, 1 or 2 for missing separators, 3
        // for an out-of-range index, 4 for no opening quote, 5 for empty quoting, 6 for a parse
        // failure, 7 if any slot is left unfilled and 8 for a read error.
        String sid;
        String sms;
        boolean bOK;
        int nimax = 0;
        int id1, id2, id11, id12;
        int j, ni, nm;
        int pl = 0;

        // Only 0 and 1 are valid values for cual.
        switch (cual) {
            case 0:
                nimax = NUMROTIDIOMAS;
                break;
            case 1:
                nimax = NUMMSGIDIOMAS;
                break;
            default:
                return -1;
        }
        try {
            // The file is decoded as UTF-8; a BOM remains as U+FEFF and is stripped on the first
            // line only.
            BufferedReader entrada = new BufferedReader(new InputStreamReader(fuente, "UTF-8"));

            // Una línea vacía termina la lectura
            while ((sid = entrada.readLine()) != null && sid.trim().length() > 0) {
                if (pl == 0) {
                    pl = 1;
                    if (sid.startsWith("\uFEFF")) {
                        // BOM (marca de orden de bytes) al inicio del fichero
                        bOK = false;
                        if (sid.length() == 1) {
                            // la línea solo tiene el BOM
                            bOK = true;
                        }
                        if (bOK) {
                            continue;
                        }
                        // A first line holding text after the BOM is parsed with the BOM removed.
                        sid = sid.substring(1);
                    }
                }
                if (sid.startsWith("//")) {
                    // es un comentario
                    continue;
                }

                // idioma;número;"texto"
                id1 = sid.indexOf(';');
                if (id1 == -1) {
                    entrada.close();
                    return 1;
                }
                id2 = sid.indexOf(';', id1 + 1);
                if (id2 == -1) {
                    entrada.close();
                    return 2;
                }
                id11 = id1 + 1;
                try {
                    ni = Integer.parseInt(sid.substring(0, id1));
                    nm = Integer.parseInt(sid.substring(id11, id2));
                    // Negative indices are not rejected here; they raise an array exception that
                    // the catch turns into code 6.
                    if ((ni >= NUMIDIOMAS) || (nm >= nimax)) {
                        entrada.close();
                        return 3;
                    }
                    sms = sid.substring(id2 + 1).trim();
                    // id12 is the position just after the first
                    // quote, so 0 means no quote was found.
                    id12 = sms.indexOf('"') + 1;
                    if (id12 == 0) {
                        entrada.close();
                        return 4;
                    }
                    // The last character is assumed to be the closing quote and is dropped without
                    // being checked. For the text "ab" the copy is "ab", and for "" it is the
                    // empty string.
                    id2 = sms.length() - 1;
                    j = id12;
                    if (id2 >= j) {
                        switch (cual) {
                            case 0:
                                rot[ni][nm] = sms.substring(j, id2);
                                break;
                            case 1:
                                msg[ni][nm] = sms.substring(j, id2);
                                break;
                        }
                    } else {
                        entrada.close();
                        return 5;
                    }
                } catch (Exception e) {
                    entrada.close();
                    return 6;
                }
            } // Fin while con las líneas del fichero
            entrada.close();
        } catch (Exception e) {
            e.printStackTrace();
            return 8;
        }
        // Comprueba que se han leído todos los textos
        for (ni = 0; ni < NUMIDIOMAS; ni++) {
            for (nm = 0; nm < nimax; nm++) {
                switch (cual) {
                    case 0:
                        if (rot[ni][nm] == null) {
                            return 7;
                        }
                        break;
                    case 1:
                        if (msg[ni][nm] == null) {
                            return 7;
                        }
                        break;
                }
            }
        }
        return -1;
    }
}
