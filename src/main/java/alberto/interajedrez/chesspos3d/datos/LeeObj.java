/*
 * Parses Wavefront OBJ text from a stream into lists of vertex positions, texture coordinates,
 * normals and per-face index triples, then hands them out as flat arrays. cargaModelo must run
 * first: it fills the public lists and, when normalizing, the running x, y and z extremes that
 * verticesObjeto later uses to scale positions. The two flags fixed at construction decide whether
 * positions are rescaled and whether 'vn' data and normal indices are kept at all. The other
 * methods only copy list contents into fresh arrays, returning null when the matching list is
 * empty.
 */
package alberto.interajedrez.chesspos3d.datos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Clase para leer un modelo '.obj'
 * Separa las coordenadas de los vértices, texturas y normales y las agrupa en colecciones
 *
 */
public class LeeObj {

    /**
     * Running extremes of the parsed positions, updated only when normalizing. They start at
     * -10000 and 10000, so the first vertex inside that range replaces them. Only the x, y and z
     * maxima and the y minimum are tracked.
     */
    private float xmax = -10000, ymax = -10000, zmax = -10000;
    private float ymin = 10000;

    // Variables de instancia
    private InputStream in;
    /**
     * NORMALIZACOORDENADAS makes cargaModelo track extremes and makes verticesObjeto rescale.
     * GENERANORMALES makes cargaModelo skip 'vn' lines and normal indices, so normalesObjeto and
     * indicesNormales then return null.
     */
    private final boolean NORMALIZACOORDENADAS, GENERANORMALES; // true si se normalizan las coordenadas según el máximo / si se generan las normales

    // Colecciones para los vértices, coordenadas de textura, normales y polígonos (triángulos)
    public ArrayList<float[]> listavertices = new ArrayList<float[]>();
    public ArrayList<float[]> listacoortextura = new ArrayList<float[]>();
    public ArrayList<float[]> listanormales = new ArrayList<float[]>();
    /**
     * Holds the space-split tokens of the current 'f' line. Only the first three are read, so a
     * face with more vertices keeps just its first triangle. A face with fewer throws an
     * exception, and cargaModelo returns -1.
     */
    private String[] bloquestriangulo = new String[3];
    /**
     * Parallel lists with one int[3] per face holding vertex, texture and normal indices as
     * written in the file. The indices are still 1-based, with 0 where a face omits that part.
     */
    public ArrayList<int[]> listatriangulos = new ArrayList<int[]>();
    public ArrayList<int[]> listatriangulostx = new ArrayList<int[]>();
    public ArrayList<int[]> listatriangulosn = new ArrayList<int[]>();

    // Constructor
    public LeeObj(InputStream in, boolean normalizacoordenadas, boolean generanormales) {
        this.in = in;
        this.NORMALIZACOORDENADAS = normalizacoordenadas;
        this.GENERANORMALES = generanormales;
    }

    // Método que lee las coordenadas de los vértices, normales y texturas
    // y crea un array de las coordenadas de los elementos de los triángulos
    public int cargaModelo() {
        // Reads the whole stream line by line, appending to the public lists; it never clears
        // them, so a second call appends the file again. Returns 0 on success. Returns -1 as soon
        // as a component count is wrong or any exception occurs, printing the stack trace in that
        // case.
        String s, sep[];
        try {
            // pl marks the first line, the only one checked for a leading byte order mark, which
            // would otherwise stop that line matching any prefix.
            boolean pl = true;
            BufferedReader entrada = new BufferedReader(new InputStreamReader(in));
            while ((s = entrada.readLine()) != null) {
                if (pl) {
                    pl = false;
                    if (s.startsWith("\uFEFF")) {
                        s = s.substring(1);
                    }
                }
                // Blank lines are skipped. Lines with any other prefix, such as comments or group
                // names, fall through every branch and are ignored.
                if (s.trim().length() == 0) {
                    continue;
                } else if (s.startsWith("v ")) {
                    // Values must be separated by single spaces. Extra spaces give empty tokens,
                    // the count is no longer 3 and the method returns -1, leaving lines already
                    // parsed in the lists.
                    sep = s.substring(2).trim().split(" ");
                    if (sep.length != 3) {
                        return -1;
                    }
                    float vertices[] = new float[]{Float.parseFloat(sep[0]), Float.parseFloat(sep[1]), Float.parseFloat(sep[2])};
                    if (NORMALIZACOORDENADAS) {
                        if (vertices[0] > xmax) {
                            xmax = vertices[0];
                        }
                        if (vertices[1] > ymax) {
                            ymax = vertices[1];
                        }
                        if (vertices[2] > zmax) {
                            zmax = vertices[2];
                        }
                        if (vertices[1] < ymin) {
                            ymin = vertices[1];
                        }
                    }
                    listavertices.add(vertices);
                } else if (s.startsWith("vt ")) {
                    // Exactly two texture values are accepted; a 'vt' line carrying a third value
                    // makes the method return -1.
                    sep = s.substring(3).trim().split(" ");
                    if (sep.length != 2) {
                        return -1;
                    }
                    float coortextura[] = new float[]{Float.parseFloat(sep[0]), Float.parseFloat(sep[1])};
                    listacoortextura.add(coortextura);
                } else if (s.startsWith("vn ")) {
                    // When normals will be generated, the file's normals are not stored, so
                    // listanormales stays empty.
                    if (!GENERANORMALES) {
                        sep = s.substring(3).trim().split(" ");
                        if (sep.length != 3) {
                            return -1;
                        }
                        float normales[] = new float[]{Float.parseFloat(sep[0]), Float.parseFloat(sep[1]), Float.parseFloat(sep[2])};
                        listanormales.add(normales);
                    }
                } else if (s.startsWith("f ")) {
                    int triangulo[] = new int[3];
                    int triangulotx[] = new int[3];
                    int triangulon[] = new int[3];
                    // Each vertex token is index/texture/normal. Example: 'f 1/2/3 4/5/6 7/8/9'
                    // gives triangulo {1,4,7}, triangulotx {2,5,8} and triangulon {3,6,9}. '1//3'
                    // leaves the texture index 0, and '1' alone leaves both at their default 0. A
                    // non-numeric part throws, and the method returns -1.
                    bloquestriangulo = s.substring(2).trim().split(" ");
                    sep = bloquestriangulo[0].split("/");
                    triangulo[0] = Integer.parseInt(sep[0]);
                    if (sep.length > 1) {
                        if (sep[1].trim().length() == 0) {
                            triangulotx[0] = 0;
                        } else {
                            triangulotx[0] = Integer.parseInt(sep[1]);
                        }
                        if (sep.length > 2) {
                            if (sep[2].trim().length() == 0) {
                                triangulon[0] = 0;
                            } else {
                                triangulon[0] = Integer.parseInt(sep[2]);
                            }
                        }
                    }
                    sep = bloquestriangulo[1].split("/");
                    triangulo[1] = Integer.parseInt(sep[0]);
                    if (sep.length > 1) {
                        if (sep[1].trim().length() == 0) {
                            triangulotx[1] = 0;
                        } else {
                            triangulotx[1] = Integer.parseInt(sep[1]);
                        }
                        if (sep.length > 2) {
                            if (sep[2].trim().length() == 0) {
                                triangulon[1] = 0;
                            } else {
                                triangulon[1] = Integer.parseInt(sep[2]);
                            }
                        }
                    }
                    sep = bloquestriangulo[2].split("/");
                    triangulo[2] = Integer.parseInt(sep[0]);
                    if (sep.length > 1) {
                        if (sep[1].trim().length() == 0) {
                            triangulotx[2] = 0;
                        } else {
                            triangulotx[2] = Integer.parseInt(sep[1]);
                        }
                        if (sep.length > 2) {
                            if (sep[2].trim().length() == 0) {
                                triangulon[2] = 0;
                            } else {
                                triangulon[2] = Integer.parseInt(sep[2]);
                            }
                        }
                    }
                    // Every face adds to the vertex and texture index lists, but to the normal
                    // index list only when normals come from the file. With GENERANORMALES,
                    // listatriangulosn stays empty.
                    listatriangulos.add(triangulo);
                    listatriangulostx.add(triangulotx);
                    if (!GENERANORMALES) {
                        listatriangulosn.add(triangulon);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Método que normaliza las coordenadas y las devuelve en un array
    public float[][] verticesObjeto() {
        float coordenadasvertices[][];

        // Returns null when no 'v' lines were read; otherwise returns a new n x 3 array of copied
        // values.
        if (listavertices.isEmpty()) {
            coordenadasvertices = null;
        } else {
            coordenadasvertices = new float[listavertices.size()][3];
            if (NORMALIZACOORDENADAS) {
                // Scale is the largest of xmax, the y extent and zmax. Example: xmax 2, ymin -1,
                // ymax 3 and zmax 1 give maximo 4, so vertex (2, 3, 1) becomes (0.5, 1, 0.25), and
                // any vertex with y -1 lands at y 0. Only y is shifted; x and z keep their sign. A
                // maximo of 0 makes the float division yield infinity or NaN.
                float maximo = Math.max(xmax, Math.max(ymax - ymin, zmax));
                for (int i = 0; i < listavertices.size(); i++) {
                    float vertices[] = listavertices.get(i);
                    coordenadasvertices[i][0] = vertices[0] / maximo;
                    coordenadasvertices[i][1] = (vertices[1] - ymin) / maximo;
                    coordenadasvertices[i][2] = vertices[2] / maximo;
                }
            } else {
                for (int i = 0; i < listavertices.size(); i++) {
                    float vertices[] = listavertices.get(i);
                    coordenadasvertices[i][0] = vertices[0];
                    coordenadasvertices[i][1] = vertices[1];
                    coordenadasvertices[i][2] = vertices[2];
                }
            }
        }
        return coordenadasvertices;
    }

    // Método que devuelve las texturas del modelo en un array
    public float[][] texturaObjeto() {
        float coordenadastx[][];

        // Null when no 'vt' lines were read; otherwise copies the u, v pairs in file order.
        if (listacoortextura.isEmpty()) {
            coordenadastx = null;
        } else {
            coordenadastx = new float[listacoortextura.size()][2];
            for (int i = 0; i < listacoortextura.size(); i++) {
                float coortextura[] = listacoortextura.get(i);
                coordenadastx[i][0] = coortextura[0];
                coordenadastx[i][1] = coortextura[1];
            }
        }
        return coordenadastx;
    }

    // Método que devuelve las normales del modelo en un array
    public float[][] normalesObjeto() {
        float coordenadasnor[][] = null;

        // Null both when normals are to be generated and when the file had no 'vn' lines.
        if (!GENERANORMALES && !listanormales.isEmpty()) {
            coordenadasnor = new float[listanormales.size()][3];
            for (int i = 0; i < listanormales.size(); i++) {
                float normal[] = listanormales.get(i);
                coordenadasnor[i][0] = normal[0];
                coordenadasnor[i][1] = normal[1];
                coordenadasnor[i][2] = normal[2];
            }
        }
        return coordenadasnor;
    }

    // Método que devuelve los índices a los vertices del modelo en un array
    public int[] indicesVertices() {
        int indicesvertice[];

        // Flattens the triangles in order, 3 ints each. Example: faces {1,2,3} and {1,3,4} give
        // [1,2,3,1,3,4]. The values stay 1-based as read.
        if (listatriangulos.isEmpty()) {
            indicesvertice = null;
        } else {
            int j = 0;
            indicesvertice = new int[listatriangulos.size() * 3];
            for (int i = 0; i < listatriangulos.size(); i++) {
                int indice[] = listatriangulos.get(i);
                indicesvertice[j++] = indice[0];
                indicesvertice[j++] = indice[1];
                indicesvertice[j++] = indice[2];
            }
        }
        return indicesvertice;
    }

    // Método que devuelve los índices de las normales del modelo en un array
    public int[] indicesNormales() {
        int indicesnormal[];

        // Empty, and so null, whenever GENERANORMALES is set, since cargaModelo then adds nothing
        // to listatriangulosn.
        if (listatriangulosn.isEmpty()) {
            indicesnormal = null;
        } else {
            int j = 0;
            indicesnormal = new int[listatriangulosn.size() * 3];
            for (int i = 0; i < listatriangulosn.size(); i++) {
                int indice[] = listatriangulosn.get(i);
                indicesnormal[j++] = indice[0];
                indicesnormal[j++] = indice[1];
                indicesnormal[j++] = indice[2];
            }
        }
        return indicesnormal;
    }

    // Método que devuelve los índices de las texturas del modelo en un array
    public int[] indicesTexturas() {
        int indicestx[];

        // Same flattening for texture indices; entries are 0 for face vertices written without a
        // texture index.
        if (listatriangulostx.isEmpty()) {
            indicestx = null;
        } else {
            int j = 0;
            indicestx = new int[listatriangulostx.size() * 3];
            for (int i = 0; i < listatriangulostx.size(); i++) {
                int indice[] = listatriangulostx.get(i);
                indicestx[j++] = indice[0];
                indicestx[j++] = indice[1];
                indicestx[j++] = indice[2];
            }
        }
        return indicestx;
    }
}
