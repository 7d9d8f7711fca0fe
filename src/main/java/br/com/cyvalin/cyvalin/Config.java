package br.com.cyvalin.cyvalin;

import android.Manifest;

/**
 * All fields are static and mutable, so any caller can change them globally.
 */
public class Config {

    // Servidor onde estão os dados
    public static String SERVER = "http://ds.player-server.example/";
    public static String SERVER_CDN = "https://cdn.player-server.example/signage/";

    // Qual versao do app
    public static String APP_VERSION = "A_2.51";
    // Diretorio base para os arquivos
    public static String GN_PATH = "";
    /**
     * MEDIA_PATH and CONTENT_PATH are built from GN_PATH once, at class initialization, so
     * assigning GN_PATH later leaves both paths unchanged.
     */
    public static String MEDIA_PATH = GN_PATH+"media/";
    public static String CONTENT_PATH = GN_PATH+"GN/content/";

    // Permissoes

    static String permissions[] = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };



}
