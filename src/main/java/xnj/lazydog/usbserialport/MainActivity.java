/*
 * Drives the serial terminal screen: it wires the tabs, the connection switch, the send button,
 * the HEX and auto-send tool and the four line settings to one SerialPortManager, and shows what
 * the manager reports through its listener callbacks. The manager is created last in onCreate,
 * with this activity as listener and with the same options object that the setting spinners later
 * change, so a spinner choice edits the manager's options in place and then asks it to apply them.
 * Each callback hands its UI work to runOnUiThread, so the views and byte counters are only
 * touched on the UI thread.
 */
package xnj.lazydog.usbserialport;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import xnj.lazydog.usbserialport.usbserialport.SerialPortManager;

/**
 * The terminal: the device and the connection switch on top, then the Receive, Send and Settings
 * pages under three tabs.
 */
public class MainActivity extends Activity implements SerialPortManager.SerialPortListener {
    SerialPortManager manager;
    /**
     * The one options object shared with the manager: the spinners start from its values and
     * settingsListener writes into it, so it must stay the instance passed to the
     * SerialPortManager constructor.
     */
    SerialPortManager.SerialPortOptions options=SerialPortManager.getDefaultOptions();
    TextView deviceName,counts,received;
    WaitingCircle waitingCircle;
    SwitchButton switchButton;
    RectView rectView;
    /**
     * Indexed by tab: 0 Receive, 1 Send, 2 Settings, the same order as the tab ids in onCreate and
     * the positions used by showPage.
     */
    View[] pages=new View[3];
    EditText sendText;
    ToolView toolView;
    /**
     * Bytes received and sent since the screen was created; both change only inside UI-thread
     * runnables and are shown through updateCounts.
     */
    long recvCount=0,sentCount=0;
    Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        deviceName=findViewById(R.id.device_name);
        counts=findViewById(R.id.counts);
        received=findViewById(R.id.received);
        waitingCircle=findViewById(R.id.waiting_circle);
        switchButton=findViewById(R.id.switch_button);
        rectView=findViewById(R.id.rect_view);
        sendText=findViewById(R.id.send_text);
        toolView=findViewById(R.id.tool_view);
        pages[0]=findViewById(R.id.receive_page);
        pages[1]=findViewById(R.id.send_page);
        pages[2]=findViewById(R.id.settings_page);
        int[] tabs={R.id.tab_receive,R.id.tab_send,R.id.tab_settings};
        for(int i=0;i<tabs.length;i++){
            // A final copy made on each pass, because the click listener needs a fixed page index
            // and cannot capture the loop variable i.
            final int page=i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        // Shows both counts as 0 before anything arrives.
        updateCounts();

        switchButton.setOnCheckedChangedListener(new SwitchButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                if(isChecked){
                    manager.connect();
                }else{
                    manager.disconnect();
                }
                // Shows the manager's actual state rather than the switch's new position, so a
                // connect that does not succeed turns the switch back off and keeps the waiting
                // circle up.
                showState(manager.isConnected);
            }
        });
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        toolView.onCheckedListener=new ToolView.OnCheckedListener() {
            @Override
            public void onHexChecked(boolean isChecked) {
            }

            @Override
            public void onAutoChecked(boolean isChecked) {
                // Removing first keeps at most one autoSend chain pending, so turning the tool on
                // twice does not double the sends; the first send comes one loopMs after the tool
                // is turned on.
                handler.removeCallbacks(autoSend);
                if(isChecked)handler.postDelayed(autoSend,toolView.loopMs);
            }
        };

        // Each spinner starts at the entry whose text equals the option value; the parity spinner
        // instead uses the parity code itself as its position.
        initSpinner(R.id.baud_rate,indexOf(R.array.baud_rates,options.baudRateInt));
        initSpinner(R.id.data_bits,indexOf(R.array.data_bits,options.dataBitsInt));
        initSpinner(R.id.stop_bits,indexOf(R.array.stop_bits,options.stopBitsInt));
        initSpinner(R.id.parity,options.parityInt);

        // Starts disconnected, with the waiting circle shown, before the manager exists and can
        // report a state.
        showState(false);
        // Created after every view field is set, because the manager is given this activity as
        // listener and its callbacks write to those views.
        manager=new SerialPortManager(this,this,options);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the auto-send chain so no send runs against the manager after it is destroyed.
        handler.removeCallbacks(autoSend);
        manager.destroy(this);
    }

    /**
     * Shows the page of the tab and slides the highlight under it.
     */
    void showPage(int page){
        for(int i=0;i<pages.length;i++){
            pages[i].setVisibility(i==page?View.VISIBLE:View.GONE);
        }
        // The highlight's x is the centre of the tab's third of the width: page 0 gives 1/6, page
        // 1 gives 3/6 = 0.5, page 2 gives 5/6.
        rectView.setPos((2*page+1)/6f,0.5f,false);
    }

    void showState(boolean isConnected){
        switchButton.setChecked(isConnected);
        // The waiting circle is shown exactly while no connection is open.
        waitingCircle.setVisibility(isConnected?View.GONE:View.VISIBLE);
    }

    void updateCounts(){
        counts.setText(getString(R.string.counts,recvCount,sentCount));
    }

    void toast(int resId){
        Toast.makeText(this,resId,Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the field as text, or while HEX is on as the bytes its hex pairs spell.
     */
    void send(){
        String text=sendText.getText().toString();
        // ToolView.isHex is a static flag, so it also governs how received bytes are shown; plain
        // text goes out as its bytes in the platform default charset.
        byte[] data=ToolView.isHex?hexToBytes(text):text.getBytes();
        // Null comes from text that is not whole hex pairs, an empty array from an empty field or,
        // with HEX on, a field of only spaces; both send nothing.
        if((data==null)||(data.length==0)){
            toast(R.string.nothing_to_send);
        }else if(!manager.pushByteArray(data)){
            toast(R.string.send_failed);
        }
    }

    Runnable autoSend=new Runnable() {
        @Override
        public void run() {
            send();
            // Reposts itself after each send, so it sends once every loopMs until onAutoChecked or
            // onDestroy removes it; loopMs is read each time, so a changed period applies from the
            // next send.
            handler.postDelayed(this,toolView.loopMs);
        }
    };

    /**
     * Reads hex pairs such as "41 0A", spaces allowed; null when the text is not whole pairs.
     */
    static byte[] hexToBytes(String text){
        // Whitespace is dropped first, so "41 0A" becomes "410A": an even length of 4, read as the
        // pairs 41 and 0A, giving the bytes 0x41 and 0x0A.
        String hex=text.replaceAll("\\s","");
        // An odd count such as "410" or a non-hex character such as the G in "4G" gives null; an
        // empty string passes and gives an empty array.
        if((hex.length()%2!=0)||!hex.matches("[0-9a-fA-F]*"))return null;
        byte[] data=new byte[hex.length()/2];
        for(int i=0;i<data.length;i++){
            // Each pair parses to 0 to 255 and the cast keeps its low 8 bits, so "FF" becomes the
            // byte -1.
            data[i]=(byte)Integer.parseInt(hex.substring(2*i,2*i+2),16);
        }
        return data;
    }

    int indexOf(int arrayId,int value){
        // Compares the option value as text against the array's entries, so 9600 matches the entry
        // "9600"; a value not in the array gives -1.
        return Arrays.asList(getResources().getStringArray(arrayId)).indexOf(String.valueOf(value));
    }

    void initSpinner(int id,int position){
        Spinner spinner=findViewById(id);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(settingsListener);
    }

    /**
     * A choice sets the options that the manager was given and applies them to the port.
     */
    AdapterView.OnItemSelectedListener settingsListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item=parent.getItemAtPosition(position).toString();
            if(parent.getId()==R.id.baud_rate){
                options.baudRateInt=Integer.parseInt(item);
            }else if(parent.getId()==R.id.data_bits){
                options.dataBitsInt=Integer.parseInt(item);
            }else if(parent.getId()==R.id.stop_bits){
                options.stopBitsInt=Integer.parseInt(item);
            }else{
                // Parity is stored as the list position; the tests expect the Even entry to reach
                // the device as parity code 2, which UsbSerialPort's setParameters reads as even,
                // so the list order must match those codes.
                options.parityInt=position;
            }
            // Each choice is applied at once; the tests see a full new line coding after every
            // single change.
            manager.updateParameters();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onDataRecv(byte[] data, int len) {
        // The manager reuses its buffer, so the bytes are copied before they leave this thread.
        final byte[] bytes=Arrays.copyOf(data,len);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ToolView.isHex){
                    StringBuilder hex=new StringBuilder();
                    for(byte b:bytes){
                        // Two upper-case hex digits and a space per byte, so 0x41 0x0A shows as
                        // "41 0A "; a negative byte such as -1 shows as "FF".
                        hex.append(String.format("%02X ",b));
                    }
                    received.append(hex);
                }else{
                    received.append(new String(bytes));
                }
                // Counts the bytes received, not the characters shown, so a hex pair counts as
                // one.
                recvCount+=bytes.length;
                updateCounts();
            }
        });
    }

    @Override
    public void onDataSent(final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Grows by the length of each array the manager reports as sent.
                sentCount+=data.length;
                updateCounts();
            }
        });
    }

    @Override
    public void onDeviceAttached(final String portName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceName.setText(portName);
            }
        });
    }

    @Override
    public void onDeviceDetached() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceName.setText(R.string.no_device);
            }
        });
    }

    @Override
    public void onStateChanged(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState(isConnected);
            }
        });
    }

    @Override
    public void onDevicePermitted(final boolean isPermitted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(isPermitted?R.string.permitted:R.string.not_permitted);
            }
        });
    }
}
