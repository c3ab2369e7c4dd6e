/*
 * Keeps the user's favorite locations in the app's default SharedPreferences, one XML string per
 * entry under keys "<package>.fav<i>" plus a count under "<package>.favoritecount". getFavorites
 * does not read storage and returns a fixed list of eleven default cities. loadFavorites reads the
 * count, parses each stored entry and appends it to the caller's list, replacing the first entry
 * marked "<auto/>" with an AutoLocationProvider. setFavorites writes the entries back under
 * consecutive keys and then the count. Loading, the usability check and saving all lock the same
 * instance.
 */
package com.evveza.meteoearth.utils.talnelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.FavoritesHolder;
import com.mg.framework.talnelio.model.Location;

import java.util.Locale;

public class AndroidFavoriteStorage implements FavoritesHolder
{
    Context context;
    final String packageName;
    final String favoriteCountKey;
    final String favoritesKey;

    public AndroidFavoriteStorage(Context context)
    {
        // Keeps the application context rather than the one passed in, so a long-lived storage
        // object does not hold on to an activity.
        this.context=context.getApplicationContext();
        this.packageName=context.getPackageName();
        this.favoriteCountKey=packageName+".favoritecount";
        this.favoritesKey=packageName+".favorites";
    }

    @Override
    public FavoriteList getFavorites()
    {
        FavoriteList list= new FavoriteList();

        Log.v("AndroidFavoriteLoader", "defaults()");

        // Builds a new list on every call, so a caller may change the result without affecting
        // later calls.
        list.addLocation(new Location(10168,6,49,"Germany",52.5337f,13.37788f,"Berlin","Berlin","Europe/Berlin",18228265));
        list.addLocation(new Location(21,6,44,"United Kingdom",51.51f,-0.13f,"London","England","Europe/London",18142779));
        list.addLocation(new Location(4825,6,31,"Netherlands",52.370197f,4.890444f,"Amsterdam","North Holland","Europe/Amsterdam",1812872));
        list.addLocation(new Location(22960,6,33,"France",48.87f,2.33f,"Paris","Ile-de-France","Europe/Paris",1841939));
        list.addLocation(new Location(144,4,111,"USA",40.714268f,-74.005974f,"New York","NY","America/New_York",18821026));
        list.addLocation(new Location(167,4,111,"USA",37.77493f,-122.41942f,"San Francisco","CA","America/Los_Angeles",18821049));

        list.addLocation(new Location(5,5,64,"New Zealand",-36.85f,174.76f,"Auckland","","Pacific/Auckland",18432222));
        list.addLocation(new Location(38,1,927,"South Africa",-33.93f,18.46f,"Cape Town","Western Cape","Africa/Johannesburg",181707981));
        list.addLocation(new Location(133,2,86,"China",31.23f,121.47f,"Shanghai","","Asia/Shanghai",18434735));
        list.addLocation(new Location(54,3,18,"Argentinia",-34.61f,-58.37f,"Buenos Aires","","America/Argentina/Buenos_Aires",18324543));
        list.addLocation(new Location(233,2,181,"Japan",35.67f,139.77f,"Tokyo","","Asia/Tokyo",181199783));
        return list;
    }

    public boolean loadFavorites(FavoriteList list,boolean setDefaultIfEmpty)
    {
        synchronized (this)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // A missing count key reads as -1, so both "never saved" and a saved count of zero
            // skip the loop and add nothing.
            int totalCount = (prefs.getInt(this.favoriteCountKey, -1));
            if (totalCount > 0)
            {
                boolean addedAutoLocation=false;
                for (int i = 0; i < totalCount; i++)
                {
                    // Locale.US keeps the index digits ASCII so keys match those written by
                    // setFavorites; a missing key yields "" and goes to the parser like any other
                    // string.
                    String favXML = prefs.getString(
                            String.format(Locale.US, "%s.fav%d", packageName, i),
                            ""
                    );
                    Location l = Location.parseFromXml(favXML);
                    // Entries that fail to parse are skipped, so a count of 3 with one bad entry
                    // adds only 2 locations.
                    if (l != null)
                    {
                        // Only the first stored entry containing "<auto/>" becomes an
                        // AutoLocationProvider, and its parsed Location is dropped; any later
                        // "<auto/>" entry is added as the parsed Location.
                        if (!addedAutoLocation && favXML.contains("<auto/>"))
                        {
                            addedAutoLocation=true;
                            list.addLocation(new AutoLocationProvider(context,true));
                        }
                        else
                        {
                            list.addLocation(l);
                        }
                    }
                }
            }
            Log.v("AndroidFavoriteLoader", "load count " + list.size());
            // Counts everything in the list, including entries present before the call, so a list
            // that already held 2 locations returns true even when nothing was stored.
            return list.size() > 0;
        }
    }

    @Override
    public boolean isFavoritesUsable(FavoriteList list) {
        synchronized (this)
        {
            // Locking again inside loadFavorites is allowed because Java monitors are reentrant.
            return loadFavorites(list,true);
        }
    }

    @Override
    public void setFavorites(FavoriteList list)
    {
        synchronized (this)
        {
            SharedPreferences.Editor prefs=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            int total=list.size();
            int saveIdx=0;
            for (int i=0;i<total;i++)
            {
                // saveIdx advances only when a location is written, so keys stay gapless: a list
                // of 3 with a null in the middle writes fav0 and fav1 and a count of 2.
                String key=String.format(Locale.US,"%s.fav%d",packageName,saveIdx);
                Location l=list.getLocationAt(i);
                if (prefs!=null && l!=null)
                {
                    String xml=l.toXml();
                    prefs.putString(key,xml);
                    saveIdx++;
                }
            }
            // The count bounds what loadFavorites reads, so keys from an earlier, longer save
            // beyond it are never loaded.
            prefs.putInt(this.favoriteCountKey,saveIdx);

            Log.v("AndroidFavoriteLoader","save count "+saveIdx);

            // commit writes synchronously on the calling thread, so the data is stored once this
            // method returns.
            prefs.commit();
        }
    }
}
