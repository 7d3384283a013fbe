/*
 * Lists user messages, each row showing the message text, its description and an action control.
 * Rows are inflated on first use and reused afterwards. Tapping the action hands the row's message
 * to its UserMessageAction, if one is set.
 */
package com.velrevex.linergo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrevex.linergo.R;

import java.util.List;

public class UserMessageAdapter extends BaseAdapter {
	 
    /**
     * Kept as given, not copied, so changes the caller makes show after notifyDataSetChanged.
     */
    List<UserMessage> userMessages;
    private Context mContext;
    
    

    public UserMessageAdapter(Context context, List<UserMessage> userMessages) 
    {
    	this.mContext = context;
        this.userMessages = userMessages;       
       
    }

    
    public int getCount() 
    {
        return userMessages.size();
    }    

    public Object getItem(int position) 
    {
        return userMessages.get(position);
    }

    public long getItemId(int position) 
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // The message is read before the view is chosen so the final click listener can capture
        // it.
        final UserMessage userMessage = userMessages.get(position);

        View viewUserMessage;
        if (convertView == null) 
        {
        	viewUserMessage = LayoutInflater.from(mContext).inflate(R.layout.view_user_message, parent, false);
        } else 
        {
        	viewUserMessage = convertView;   	
        }
        
        
        TextView textMessage = ((TextView) viewUserMessage.findViewById(R.id.textViewPrevious));
        textMessage.setText(userMessage.getMessage());
        
        TextView textDescription = ((TextView) viewUserMessage.findViewById(R.id.textViewDescription));
        textDescription.setText(userMessage.getDescription());
        
        TextView textAction = ((TextView) viewUserMessage.findViewById(R.id.buttonMessageAction));
        
        // The listener is replaced on every bind, so a reused row acts on its current message
        // rather than the one it showed before.
        textAction.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				// A message without an action ignores the tap.
				if (userMessage.getUserMessageAction() != null)
					userMessage.getUserMessageAction().runUserMessageAction(userMessage);
			}
		});
            
        return viewUserMessage;
    }
 }
