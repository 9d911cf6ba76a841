// Stand-in for IceBT's PluginFactory (own Ice runtime): the "bt -a ADDRESS -u UUID" transport over an RFCOMM socket.
package com.zeroc.IceBT;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.zeroc.Ice.Endpoint;
import com.zeroc.Ice.Transport;

import java.io.IOException;
import java.util.UUID;

public class PluginFactory implements Transport
{
    @Override
    public String type()
    {
        return "bt";
    }

    /** Connects to the service UUID of the paired device; blocks until the socket is up. */
    @Override
    @SuppressLint("MissingPermission")
    public Link connect(Endpoint e) throws IOException
    {
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(e.option("-a"))
            .createRfcommSocketToServiceRecord(UUID.fromString(e.option("-u")));
        s.connect();
        return new Link(s.getInputStream(), s.getOutputStream(), s);
    }
}
