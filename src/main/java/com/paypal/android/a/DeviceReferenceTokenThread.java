/*
 * Runs an endless background loop that, about every 100 ms, reads the owner's field d and acts
 * only on the values 12 and 8. For 8 it loads the stored DeviceReferenceToken file and hands its
 * text, or a failure, to the PayPal singleton. Any other value just leads to the next sleep.
 */
package com.paypal.android.a;

import com.paypal.android.MECL.PayPal;

import java.io.FileInputStream;

final class DeviceReferenceTokenThread extends Thread
{

    DeviceReferenceTokenThread(c owner)
    {
        super();
        this.owner = owner;
    }

    // Polls the owner's state every 100 ms and reacts to pending requests.
    public final void run()
    {
        // The loop has no exit, so the thread keeps polling for as long as nothing in a handled
        // case throws out of run().
        while(true)
        {
            switch(owner.d)
            {
            default:
                break;

            case 12:
                c.access$2200(owner, -1);
                owner.f();
                break;

            // Reads the whole DeviceReferenceToken file and passes it on as a string.
            // Failure is reported when e() is false or reading throws.
            case 8:
                c.access$2200(owner, -1);
                if(owner.e())
                {
                    try
                    {
                        FileInputStream stream = PayPal.getInstance().getParentContext().openFileInput("DeviceReferenceToken");
                        // The buffer is sized from available(), so an empty file yields an empty
                        // token string.
                        byte tokenBytes[] = new byte[stream.available()];
                        stream.read(tokenBytes);
                        stream.close();
                        // The bytes are decoded with the platform default charset.
                        String token = new String(tokenBytes);
                        PayPal.getInstance().receivedDeviceReferenceToken(token);
                    }
                    catch(Throwable throwable)
                    {
                        PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                        throwable.printStackTrace();
                    }
                } else
                {
                    PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                }
                break;
            }
            // The sleep runs after every pass, whatever branch was taken, and an interruption is
            // only printed before polling resumes.
            try
            {
                sleep(100L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    private c owner;
}
