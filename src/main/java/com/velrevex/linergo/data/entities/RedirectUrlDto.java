/*
 * Holds a redirect URL that can only be read; nothing in this class sets it.
 */
package com.velrevex.linergo.data.entities;

public class RedirectUrlDto
{
    private String redirect_url;

    public String getRedirect_url()
    {
        return redirect_url;
    }
}
