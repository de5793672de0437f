/*
 * Supplies one pager page per Partners item, inflated from partner_item and filled with the
 * partner's name, contact details, description and a photo from a shared ImageLoader. The data
 * list starts empty, grows through addToList and is emptied by cleanPages. The page buttons pass
 * the partner to the PartnerFragment tagged "partner", but only while it is visible. Lead-button
 * visibility starts from DataCache and can be changed with setCanSendLeads. The context must be a
 * MainActivity.
 */
package com.telnolor.cyberlink.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.models.Partners;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.ImageLoader;

import java.util.ArrayList;

public class PartnersPageAdapter extends PagerAdapter {
	
	ArrayList<Partners> data;
	protected Context myContext;
	int NumberOfPages = 0;
    /**
     * 1 shows the lead button and 0 hides it; any other value leaves the layout's own visibility.
     */
    int canSendLeads = 0;
    
     public PartnersPageAdapter(Context context)
     {
    	 super();
    	 myContext = context;
    	 data = new ArrayList<Partners>();
    	 // Images for all pages share one loader cache; clearCache runs each time an adapter
    	 // is built.
    	 imageLoader = ImageLoader.getInstance(myContext.getApplicationContext(), Constants.CACHE_ARTICLE_IMAGES_STRING);
         imageLoader.clearCache(Constants.CACHE_ARTICLE_IMAGES_HOURS_VALID);
         // Casts to MainActivity to reach its app field, so construction fails for any other kind
         // of context.
         canSendLeads = DataCache.getCanSendLeads(((MainActivity)myContext).app.getApplicationContext());
     }
	 @Override
	 public int getCount() 
	 {
		return data.size();
	 }
		
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// Each page is keyed by the very View that instantiateItem returns.
		return view == object;
	}
	
	public float GetPageWidth (int position)
	{
		return .93f;
	}

	public ImageLoader imageLoader;
    @Override
    public Object instantiateItem(ViewGroup container, int position) 
    {
        final Partners item = data.get(position);
        
		LayoutInflater inflater = (LayoutInflater) myContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent; it is attached to the container near the end with addView.
	    View pageLayout =  inflater.inflate(R.layout.partner_item, null);
	    
	    TextView name = (TextView) pageLayout.findViewById(R.id.name);
	    TextView fullname = (TextView) pageLayout.findViewById(R.id.fullname);
	    TextView function = (TextView) pageLayout.findViewById(R.id.function);
	    TextView name2 = (TextView) pageLayout.findViewById(R.id.name2);
	    TextView address = (TextView) pageLayout.findViewById(R.id.address);
	    TextView city = (TextView) pageLayout.findViewById(R.id.city);
	    TextView phone = (TextView) pageLayout.findViewById(R.id.phone);
	    TextView description = (TextView) pageLayout.findViewById(R.id.description);
	    ImageView profileImg = (ImageView)pageLayout.findViewById(R.id.profileImg);
	    
	    Button leadSendenBtn = (Button)pageLayout.findViewById(R.id.leadSendenBtn);
	    // Read once per page creation, so a page already shown changes only when it is
	    // re-instantiated.
	    if(canSendLeads == 1) 
	    {
	    	leadSendenBtn.setVisibility(View.VISIBLE);
	    	leadSendenBtn.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	// Looked up at click time; item is the partner captured when this page was
	            	// built.
	            	Fragment fragment = ((MainActivity)myContext).getSupportFragmentManager().findFragmentByTag("partner");
	        		if(fragment != null && fragment instanceof PartnerFragment && fragment.isVisible()) 
	        		{
	        			((PartnerFragment)fragment).sendLeadMessage(item);
	        		}
	            }
	        });
	    }else if(canSendLeads == 0) 
	    {
	    	leadSendenBtn.setVisibility(View.INVISIBLE);
	    }
	    
	    Button mitteilungSendenBtn = (Button)pageLayout.findViewById(R.id.mitteilungSendenBtn);

        name.setText(item.getName());
        fullname.setText(item.getFullname());
        function.setText(item.getCompany_function());
        name2.setText(item.getName());
        address.setText(item.getAddress());
        city.setText(item.getCity());
        phone.setText(item.getPhone());
        description.setText(item.getDescription());
        
        mitteilungSendenBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Fragment fragment = ((MainActivity)myContext).getSupportFragmentManager().findFragmentByTag("partner");
        		if(fragment != null && fragment instanceof PartnerFragment && fragment.isVisible()) 
        		{
        			((PartnerFragment)fragment).sendMessage(item);
        		}
            }
        });
		
	    imageLoader.DisplayImage(item.getPhoto_url(), profileImg);
	    
	    // Gives each page a name that can be looked up, e.g. "ViewPage2" for position 2.
	    pageLayout.setTag("ViewPage" + position);  
	    container.addView(pageLayout);
	    return pageLayout;
    }
	
	public void addToList(ArrayList<Partners> items)
	{
		// Appends, so existing pages keep their positions.
		data.addAll(items);
		NumberOfPages = data.size();
		
	}
	
	public Partners getPartnerItemAtPosition(int position)
	{
		return data.get(position);
	}
	
	public void cleanPages()
	{
		data.clear();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The object passed in is a page View, while data holds Partners, so indexOf finds no
		// match and POSITION_NONE is returned. On notifyDataSetChanged the pager therefore
		// destroys and rebuilds every page.
		int index = data.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
	}
    
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the View that instantiateItem added and returned.
		container.removeView((View) object);
	}
	
	public void setCanSendLeads(int can) {
		// The notify forces every page to be rebuilt through getItemPosition, so pages already
		// shown pick up the new value.
		canSendLeads = can;
		notifyDataSetChanged();
	}

}
