/*
 * Stand-in, not the real library: no registry serves the NTLM message builder the proxy tunnel
 * calls, so this class gives only the members the tunnel uses and hands the NTLM work to jcifs.
 */
package com.oaklandsw.http.ntlm;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public class Ntlm
{
    /** The type 3 message carries the LM response unless this is 0. */
    public static int _authMessageLmResponse = 1;

    /** The type 3 message carries the NT response unless this is 0. */
    public static int _authMessageNtResponse = 1;

    /** The flags of the type 1 and type 3 messages; 0 takes jcifs' defaults. */
    public static long _authMessageFlags = 0;

    /**
     * @param challenge "" for the first message, else the base64 type 2 message of the server
     * @return the base64 type 1 message for an empty challenge, else the type 3 message answering
     *         the challenge
     */
    public static String getResponseFor(String challenge, String user, String password, String host,
                                         String domain) throws Exception
    {
        if (challenge == null || challenge.length() == 0)
        {
            int flags = _authMessageFlags != 0 ? (int)_authMessageFlags : Type1Message.getDefaultFlags();
            return Base64.encode(new Type1Message(flags, domain, host).toByteArray());
        }
        Type2Message type2 = new Type2Message(Base64.decode(challenge));
        int flags = _authMessageFlags != 0 ? (int)_authMessageFlags : Type3Message.getDefaultFlags(type2);
        Type3Message type3 = new Type3Message(type2, password, domain, user, host, flags);
        if (_authMessageLmResponse == 0)
            type3.setLMResponse(new byte[0]);
        if (_authMessageNtResponse == 0)
            type3.setNTResponse(new byte[0]);
        return Base64.encode(type3.toByteArray());
    }
}
