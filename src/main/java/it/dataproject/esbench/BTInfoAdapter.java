package it.dataproject.esbench;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestisce il layout di ogni dispositivo LiteScore della lista e passa il dispositivo
 * selezionato al listener registrato.
 */
public class BTInfoAdapter extends BaseAdapter {
	
    static class ViewHolder {
        LiteScoreButton button;
    }

    /**
     * Static, so every new adapter replaces the inflater that all adapters share.
     */
    private static LayoutInflater inflater = null;
    
    /**
     * Holds only the holder of the row being bound in the current getView call.
     */
    ViewHolder holder = null;
    
    List<BTInfo> mItems = new ArrayList<BTInfo>();

    ConnectToLitescoreListener connectToLitescoreListener;
    
    /**
     * Costruttore
     * @param panel l'activity con cui è stato inizializzato l'adapter
     */
    public BTInfoAdapter(Activity panel) {
        inflater = (LayoutInflater)panel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @param l listener
     */
    public void setConnectToLitescore(ConnectToLitescoreListener l) {
    	connectToLitescoreListener=l;
    }
    
    @Override
    public int getCount() {
    	return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with an item after Clear() or reordering.
        return position;
    }
    
    /**
     * Observers are not notified here, so the list does not redraw until the caller notifies the
     * adapter.
     */
    public void addItem(String deviceName, String linkParam){
    	BTInfo consoleInfo = new BTInfo(deviceName, linkParam);
    	mItems.add(consoleInfo);
    }
    
    /**
     * Gestisce il dettaglio di ogni singolo dispositivo con lo stile della riga della lista
     * e il listener specifico per click sulla riga
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView == null){
        	vi = inflater.inflate(R.layout.row_litescore, null);
	        holder = new ViewHolder();
	        holder.button =(LiteScoreButton)vi.findViewById(R.id.butLS);
	        vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }
        holder.button.setText(mItems.get(position).getDeviceName());
    	// A recycled row gets a new listener on every bind, so a click always reports the position
    	// the row shows now.
    	holder.button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onListItemClick(this, this,  position,  null);
				
			}
		});
        return vi;
    }
    
    public void Clear() {
    	mItems.clear();
    }
    
    /**
     * passa il dispositivo selezionato al listener
     */
	protected void onListItemClick(View.OnClickListener l, View.OnClickListener v, int position, Object address) {
        // The position must still exist in mItems when the click arrives.
        BTInfo infoLS =mItems.get(position);

        if (connectToLitescoreListener!=null)
        	connectToLitescoreListener.onConnectToLitescore(infoLS);
	}

	/**
     * Listener chiamato alla selezione di un dispositivo della lista.
     */
    public interface ConnectToLitescoreListener {
    	void onConnectToLitescore(BTInfo litescore);
    }

}
