/*
 * Saves and loads VoIP settings in four private SharedPreferences files, one per group: network
 * ports, tunnel, SIP account and voice codecs. Each Write method puts its values under fixed keys
 * in one file. The matching Read method reads the same keys back into public fields and supplies
 * defaults for keys never written. Apart from the codec flags, which start true, the fields hold
 * nothing until the Read method for their group has been called.
 */
package com.lorrolio.dev.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/*==========================================================================================================
Description:
This sample contains a class of storage preferences. Those can use to storage VoIP configuration values (SIP/NET), 
such as SIP port, RTP port, SIP username, login and password, enabled codecs.
==========================================================================================================*/

public class VaxPreferences {

    /* Variable with default value(true). The definition of codec can be updated. */
    public boolean /*G711u*/ m_bCodecG711u = true;
    public boolean /*G711a*/m_bCodecG711a = true;
    public boolean /*GSM*/m_bCodecGSM = true;
    public boolean /*iLBC*/m_bCodeciLBC = true;
    public boolean /*Opus*/m_bCodecOpus = true;

 
    private final Context mContext;

    public VaxPreferences(Context objContext) {
        mContext = objContext;
    }

    /**
     * The file is fetched through the application context, so the same named file is used
     * whichever Context was passed to the constructor. MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferences GetSharedPref(String sNamePref) {
        Context VaxCtx = mContext.getApplicationContext();
        return VaxCtx.getSharedPreferences(sNamePref,
                Context.MODE_PRIVATE);

    }

    /* ============= NetworkPref ============= */

    /* The method writes SIP(5060 default.) and RTP port(7000 default.) to the shared preferences. */
    public void WriteNetwork(int nPortSIP, int nPortRTP) {

        SharedPreferences objNetworkPref = GetSharedPref("NetworkPref");
        Editor objSharedPreferencesEditor = objNetworkPref.edit();
        objSharedPreferencesEditor.putInt("PortSIP", nPortSIP);
        objSharedPreferencesEditor.putInt("PortRTP", nPortRTP);
        // apply() saves in the background and returns at once, while the account and codec writers
        // use the blocking commit().
        objSharedPreferencesEditor.apply();
    }

    /* By default, the initial SIP port is 5060, and the initial RTP port 7000. */
    public int m_nPortSIP;
    public int m_nPortRTP;

    public void ReadNetwork() {

        SharedPreferences objNetworkPref = GetSharedPref("NetworkPref");

        // Defaults apply only when a key is missing, so on a fresh install ReadNetwork yields SIP
        // 5060 and RTP 7000.
        m_nPortSIP = objNetworkPref.getInt("PortSIP", 5060);
        m_nPortRTP = objNetworkPref.getInt("PortRTP", 7000);
    	    	
    }

    /* ============= TunnelPref ============= */

    /* The method writes a tunnel settings for the shared preferences. */
    public void WriteTunnel(Boolean bEnable, String sIP, int nPort) {

        SharedPreferences objTunnelPref = GetSharedPref("TunnelPref");
        Editor objSharedPreferencesEditor = objTunnelPref.edit();

        // bEnable must not be null: putBoolean takes a primitive, so a null Boolean throws when it
        // is unboxed.
        objSharedPreferencesEditor.putBoolean("Enable", bEnable);
        objSharedPreferencesEditor.putString("IP", sIP);
        objSharedPreferencesEditor.putInt("Port", nPort);
        objSharedPreferencesEditor.apply();
    }

    /* These are initial settings for the expected functioning VaxTunnel. */
    public String m_sTunnelIP;
    public int m_nTunnelPort;
    public Boolean m_bTunnelEnable;

    public void ReadTunnel() {
        SharedPreferences objTunnelPref = GetSharedPref("TunnelPref");
        // With no saved tunnel, this reads the placeholder text as the IP, port 8891 and the
        // tunnel disabled.
        m_sTunnelIP = objTunnelPref.getString("IP", "<Tunnel IP>");
        m_nTunnelPort = objTunnelPref.getInt("Port", 8891);
        m_bTunnelEnable = objTunnelPref.getBoolean("Enable", false);
    }

    /* ============= SIP Account Pref ============= */

    /* The method writes the SIP account credentials to SharedPreferences. */
    public void WriteAccountSIP(String sUserName, String sDisplayName,
                                String sAuthLogin, String sAuthPassword, String sDomain,
                                String sProxySIP) {

        SharedPreferences objSIPAccountPref = GetSharedPref("AccountSIPPref");
        Editor objSharedPreferencesEditor = objSIPAccountPref.edit();

        objSharedPreferencesEditor.putString("UserName", sUserName);
        objSharedPreferencesEditor.putString("DisplayName", sDisplayName);
        objSharedPreferencesEditor.putString("AuthLogin", sAuthLogin);
        objSharedPreferencesEditor.putString("AuthPassword", sAuthPassword);
        objSharedPreferencesEditor.putString("Domain", sDomain);
        objSharedPreferencesEditor.putString("ProxySIP", sProxySIP);

        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded, but that flag is not read.
        objSharedPreferencesEditor.commit();
    }

    public String m_sUserName;
    public String m_sDisplayName;
    public String m_sAuthLogin;
    public String m_sAuthPwd;
    public String m_sDomain;
    public String m_sSIPProxy;

    public void ReadAccountSIP() {

        SharedPreferences objSIPAccountPref = GetSharedPref("AccountSIPPref");
        // Each account field falls back to an empty string when its key has never been saved.
        m_sUserName = objSIPAccountPref.getString("UserName", "");
        m_sDisplayName = objSIPAccountPref.getString("DisplayName", "");
        m_sAuthLogin = objSIPAccountPref.getString("AuthLogin", "");
        m_sAuthPwd = objSIPAccountPref.getString("AuthPassword", "");
        m_sDomain = objSIPAccountPref.getString("Domain", "");
        m_sSIPProxy = objSIPAccountPref.getString("ProxySIP", "");
    }

    /* ============= Audio ============= */
    public void WriteVoiceCodec(boolean bCodecG711u, boolean bCodecG711a,
                                boolean bCodecGSM, boolean bCodeciLBC, boolean bCodecOpus) {

        SharedPreferences objVoiceCodecPref = GetSharedPref("VoiceCodecPref");
        Editor objSharedPreferencesEditor = objVoiceCodecPref.edit();

        // These keys are the field names with a VoiceCodec prefix. ReadVoiceCodec must use the
        // same strings, or it falls back to true without any error.
        objSharedPreferencesEditor.putBoolean("VoiceCodecG711u", bCodecG711u);
        objSharedPreferencesEditor.putBoolean("VoiceCodecG711a", bCodecG711a);
        objSharedPreferencesEditor.putBoolean("VoiceCodecGSM", bCodecGSM);
        objSharedPreferencesEditor.putBoolean("VoiceCodeciLBC", bCodeciLBC);
        objSharedPreferencesEditor.putBoolean("VoiceCodecOpus", bCodecOpus);

        objSharedPreferencesEditor.commit();
    }

    public void ReadVoiceCodec() {

        SharedPreferences objVoiceCodecPref = GetSharedPref("VoiceCodecPref");

        // A missing key reads as true, which matches the field initialisers. All five codecs
        // therefore stay enabled until WriteVoiceCodec stores false for one of them.
        m_bCodecG711u        = objVoiceCodecPref.getBoolean("VoiceCodecG711u", true);
        m_bCodecG711a       = objVoiceCodecPref.getBoolean("VoiceCodecG711a", true);
        m_bCodecGSM          = objVoiceCodecPref.getBoolean("VoiceCodecGSM", true);
        m_bCodeciLBC         = objVoiceCodecPref.getBoolean("VoiceCodeciLBC", true);
        m_bCodecOpus         = objVoiceCodecPref.getBoolean("VoiceCodecOpus", true);
    }

}
