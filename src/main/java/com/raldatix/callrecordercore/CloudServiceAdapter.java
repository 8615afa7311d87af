/*
 * Supplies list rows for choosing a cloud service, each showing a name beside its logo. The
 * constructor wraps the name and logo arrays as lists that are read by the same position, so
 * logoIds needs at least as many entries as array. getView builds each row from the cloud_select
 * layout and fills it from both lists.
 */
package com.raldatix.callrecordercore;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

import java.util.Arrays;
import java.util.List;

public class CloudServiceAdapter extends ArrayAdapter<String>{

    private LayoutInflater inflater;
    private List<Integer> logos;
    private List<String> names;

    public CloudServiceAdapter(Context context, int cloudSelect, String[] array, Integer[] logoIds) {
        super(context, cloudSelect, array);
        // Entry i of logoIds is paired with entry i of array; a shorter logo array makes getView
        // fail at its position.
        logos = Arrays.asList(logoIds);
        names = Arrays.asList(array);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = inflater.inflate(R.layout.cloud_select, null);
        TextView textView = (TextView) view.findViewById(R.id.text1);
        ImageView logoView = (ImageView) view.findViewById(R.id.cloudServiceLogo);

        textView.setText(names.get(position));
        logoView.setImageResource(logos.get(position));

        // On SDK levels below 11 the row gets a white background and black text.
        if (DeviceInfo.getSdkVersion() < 11) {
            //List in classic style
            view.setBackgroundColor(Color.WHITE);
            textView.setTextColor(Color.BLACK);
        }

        return view;
    }
}
