/*
 * Runs a three-step car picker (mark, then model, then modification) as pages of a pager, with
 * each page a list over one of three shared lists and adapters. Data arrives through ParseTask:
 * level 0 is requested when the view is created, and clicking an item on page 0 or 1 requests the
 * next level with that item as parent. loadingFinished fills and sorts that level's list on the UI
 * thread and moves the pager to it. A click on page 2 reveals the connect control; connecting may
 * first show a reconfiguration dialog and then starts Bluetooth configuration, and
 * configuredSuccesfully stores the car details and sends a mode command. The currentElement field,
 * set by list clicks, is shared by the page listener, the connect path and the success callback.
 */
package ru.jalveza.rschip.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.interfaces.BluetoothConfigLoaderInterface;
import ru.jalveza.rschip.interfaces.LoaderInterface;
import ru.jalveza.rschip.server.BluetoothConfigLoader;
import ru.jalveza.rschip.server.ParseTask;
import ru.jalveza.rschip.server.ResponseElement;
import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.utils.CustomViewPager;
import ru.jalveza.rschip.utils.DeviceStatus;

public class CarSelectorFragment extends Fragment implements LoaderInterface, BluetoothConfigLoaderInterface {

	/**
	 * Holds the running loading task so that a new request can interrupt the previous one before
	 * replacing it.
	 */
	ParseTask lastParseTask = null;
	/**
	 * One list per level: index 0 marks, 1 models, 2 modifications. The adapter at the same index
	 * in adapters wraps the same list object, so filling a list in place is what that adapter
	 * shows.
	 */
	ArrayList<ArrayList<ResponseElement>> lists;
	ArrayList<MyListAdapter> adapters;
	TextView tvMark, tvModel, tvModification, tvCurrCar, tvConnect, tvReconfigWarning;
	CustomViewPager mPager;
	MyAdapter mAdapter;
	/**
	 * One indicator view per page; the array index equals the pager position.
	 */
	View [] underliner =  new View[3];
	/**
	 * Last item clicked on any page; it is null until a list item has been clicked.
	 */
	ResponseElement currentElement;
	/**
	 * Set in onCreate; ArrayListFragment passes it as the listener for next-level tasks.
	 */
	private static CarSelectorFragment instance;
	
	public static CarSelectorFragment getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastParseTask = null;
		instance = this;
	}

	
	@Override
	public void onPause() {
		// Pairs with registerListener in connectToDevice, so configuration results stop reaching
		// this fragment while it is paused.
		BluetoothConfigLoader.unregisterListener(this);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		Log.d("test", "onCreateView");

		setHasOptionsMenu(true);
		View root = inflater.inflate(R.layout.fragment_car_selector, container, false);
		
		underliner[0] = root.findViewById(R.id.underline_mark);
		underliner[1] = root.findViewById(R.id.underline_model);
		underliner[2] = root.findViewById(R.id.underline_mod);
		tvCurrCar = (TextView) root.findViewById(R.id.tv_car_chosen);
		tvMark = (TextView) root.findViewById(R.id.tvMark);
		tvModel = (TextView) root.findViewById(R.id.tvModel);
		tvModification = (TextView) root.findViewById(R.id.tvModification);
		tvConnect =(TextView) root.findViewById(R.id.tvConnect);
		tvReconfigWarning =(TextView) root.findViewById(R.id.tvReconnectWarning);
		
		mPager = (CustomViewPager) root.findViewById(R.id.pager);
		
		// Header taps only move backward: the mark header works from any later page, the model
		// header only from page 2.
		tvMark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPager.getCurrentItem() != 0) {
					mPager.setCurrentItem(0, true);
				}
			}
		});

		tvModel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPager.getCurrentItem() == 2) {
					mPager.setCurrentItem(1, true);
				}
			}
		});
		
		tvConnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				connectToDevice(currentElement.getId());
			}
		});
		
		// The lists and adapters are rebuilt each time the view is created, empty until
		// loadingFinished fills them.
		lists = new ArrayList<ArrayList<ResponseElement>>();
		lists.add(new ArrayList<ResponseElement>());
		lists.add(new ArrayList<ResponseElement>());
		lists.add(new ArrayList<ResponseElement>());

		adapters = new ArrayList<CarSelectorFragment.MyListAdapter>();
		adapters.add(new MyListAdapter(getActivity(), lists.get(0)));
		adapters.add(new MyListAdapter(getActivity(), lists.get(1)));
		adapters.add(new MyListAdapter(getActivity(), lists.get(2)));

		mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		// Swiping is turned off; the code changes pages through setCurrentItem in loadingFinished,
		// back and the header taps.
		mPager.setPagingEnabled(false);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Returning to marks resets the model and modification headers and the title text
				// to the initial prompt.
				if (position == 0) {
					tvModel.setTextColor(getResources().getColor(R.color.textColorMarks));
					tvModification.setTextColor(getResources().getColor(R.color.textColorMarks));
					tvCurrCar.setText(R.string.choose_car);
					tvCurrCar.setTextColor(getResources().getColor(R.color.textColorMarks));

				}
				if (position == 1) {
					tvModification.setTextColor(getResources().getColor(R.color.textColorMarks));
					
					// Finds the mark by walking up from currentElement. After a mark click it has
					// no parent and is the mark itself; when stepping back from page 2 it is a
					// modification, so the third branch takes its grandparent's title.
					String mark = "";
					if (currentElement.getParent() == null) {
						mark = currentElement.getTitle();
					} else if (currentElement
							.getParent().getParent() == null) {
						mark = currentElement
								.getParent().getTitle();
					} else if (currentElement
							.getParent().getParent()
							.getParent() == null) {
						mark = currentElement
								.getParent().getParent()
								.getTitle();
					}
					tvCurrCar.setText(mark);
					tvCurrCar.setTextColor(getResources().getColor(R.color.e2dcdc)); 

				}
				// The connect control and its warning belong only to page 2.
				if (position != 2) { 
					tvConnect.setVisibility(View.GONE);
					tvReconfigWarning.setVisibility(View.GONE);
				}
				
				for (int i = 0; i < 3; i++)
					underliner[i].setVisibility(View.GONE);
				
				underliner[position].setVisibility(View.VISIBLE);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		for (MyListAdapter a : adapters)
			a.notifyDataSetChanged();

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("test", "onViewCreated");
		// stopLoading is called in loadingFinished when the result arrives.
		MainActivity.startLoading();

		if (lastParseTask != null)
			lastParseTask.interrupt();
		// Level 0 needs no parameter or parent and is loaded with caching enabled.
		lastParseTask = new ParseTask().setContext(getActivity()).setListener(CarSelectorFragment.this).setLvl(0)
				.setIsCacheNeeded(true);
		lastParseTask.start();
	}

	private void connectToDevice(final String id) {
		// Registered before configuration starts so its results reach this fragment.
		BluetoothConfigLoader.registerListener(CarSelectorFragment.this);

		// Choosing the modification the device already has configures at once. A different one
		// shows a dialog: with a count of 0 or less it only shows a message, with no button to
		// proceed; otherwise OK marks the count to be decreased and starts configuration.
		if (!currentElement.getId().equals(DeviceStatus.getModification())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (DeviceStatus.getReconfCount() <= 0) {
				builder.setTitle(R.string.dialog_attention)
				.setMessage(R.string.dialog_no_more_reconfig);
			} else {
				builder.setMessage(R.string.dialog_reconfig_will_be_reduced)
				.setTitle(R.string.dialog_attention)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeviceStatus.setIsNeedToDecreaseReconfCount(true);
						MainActivity.startLoading();
						BluetoothConfigLoader.startConfiguration(id);

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
			}
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			MainActivity.startLoading();
			BluetoothConfigLoader.startConfiguration(id);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		((TextView) getActivity().findViewById(R.id.ab_title)).setText(getString(R.string.select_car));
		// The action bar's back button routes to the activity's onBackPressed.
		MainActivity.getInstance().findViewById(R.id.ab_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MainActivity.getInstance().onBackPressed();

			}
		});
	}

	@Override
	public void loadingFinished(final int lvl, final ArrayList<ResponseElement> elements) {
		Log.d("test", "loadingFinished lvl: " + lvl + " elements size: " + elements.size());
		// The loading indicator is stopped before the list update is posted to the UI thread.
		MainActivity.stopLoading();

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The adapter's list changes on the UI thread, where the list view reads it.
				lists.get(lvl).clear();
				lists.get(lvl).addAll(elements);
				// Sorting by title keeps letters grouped, so the section index built in
				// notifyDataSetChanged points at the first item of each letter; for example, Opel,
				// Audi and BMW become Audi, BMW, Opel.
				Collections.sort(lists.get(lvl), new Comparator<ResponseElement>() {

					@Override
					public int compare(ResponseElement lhs, ResponseElement rhs) {
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				});

				adapters.get(lvl).notifyDataSetChanged();
				// Every adapter is notified, which rebuilds each one's section index, not just the
				// level that loaded.
				for (MyListAdapter a : adapters)
					a.notifyDataSetChanged();
				// A mark clicked on page 0 loads level 1, and its result moves the pager to page
				// 1, which triggers onPageSelected.
				mPager.setCurrentItem(lvl, true);

				// The header of the level just reached is shown in white.
				if (lvl == 1) {
					tvModel.setTextColor(getResources().getColor(R.color.textColorWhite));

				}
				if (lvl == 2) {
					tvModification.setTextColor(getResources().getColor(R.color.textColorWhite));

				}

			}
		});

	}

	@Override
	public void unableToConnect() {
		MainActivity.stopLoading();
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Steps one page back and returns true; on page 0 it returns false so the caller handles back
	 * itself.
	 */
	public boolean back() {
		if (mPager.getCurrentItem() > 0) {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			return true;
		} else
			return false;
	}

	@Override
	public void unableToConfigureDevice() {
		MainActivity.stopLoading();
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();

			}
		});
	}

	public class MyAdapter extends FragmentStatePagerAdapter {
		/**
		 * Fixed at three pages, one per level.
		 */
		private int itemsCount = 3;

		public MyAdapter(FragmentManager fm) {
			super(fm);
			Log.d("test", "MyAdapter: init");

		}

		@Override
		public int getCount() {
			return itemsCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Positions outside 0 to 2 get an empty title.
			String title = "";
			switch (position) {
			case 0:
				title = getResources().getString(R.string.mark);
				break;
			case 1:
				title = getResources().getString(R.string.model);
				break;
			case 2:
				title = getResources().getString(R.string.modification);
				break;

			default:
				break;
			}

			return title;

		}

		@Override
		public Fragment getItem(int position) {
			Log.d("test", "getItem " + position);
			// The page index is passed through setNum, which selects the matching shared adapter.
			return new ArrayListFragment().setNum(position);
		}

	}

	public class MyListAdapter extends ArrayAdapter<ResponseElement> implements SectionIndexer {

		List<ResponseElement> elements;
		/**
		 * Maps an uppercase first letter to the first position with that letter; for Audi, BMW and
		 * Buick this gives A to 0 and B to 1.
		 */
		HashMap<String, Integer> mapIndex;
		String[] sections;

		public MyListAdapter(Context context, ArrayList<ResponseElement> elements) {
			super(context, 0, elements);
			this.elements = elements;
			// The lists are empty when adapters are built, so sections stay empty until
			// notifyDataSetChanged runs after loading.
			mapIndex = new LinkedHashMap<String, Integer>();
			for (int x = 0; x < elements.size(); x++) {
				// substring(0, 1) requires every title to be non-empty.
				String ch = elements.get(x).getTitle().substring(0, 1);
				ch = ch.toUpperCase();
				if (!mapIndex.containsKey(ch)) mapIndex.put(ch, x);
			}

			Set<String> sectionLetters = mapIndex.keySet();

			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

		}

		@Override
		public void notifyDataSetChanged() {

			super.notifyDataSetChanged();

			// The index is rebuilt after each change because loadingFinished changes the shared
			// list in place.
			mapIndex.clear();
			for (int x = 0; x < elements.size(); x++) {
				String ch = elements.get(x).getTitle().substring(0, 1);
				ch = ch.toUpperCase();
				if (!mapIndex.containsKey(ch)) mapIndex.put(ch, x);
			}
			Set<String> sectionLetters = mapIndex.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Get the data item for this position
			ResponseElement car = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.cars_list_item, parent, false);
			}
			// Lookup view for data population
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_cars_title);
			// Populate the data into the template view using the data object
			tvTitle.setText(car.getTitle());
			TextView tvHp = (TextView) view.findViewById(R.id.tv_cars_hp);
			// The opening parenthesis is written with hp and the closing one with nm; each part
			// becomes empty when its value is null.
			if (car.getHp() != null)
				tvHp.setText(" (" + car.getHp() + " " + getResources().getString(R.string.hp));
			else
				tvHp.setText("");

			TextView tvNm = (TextView) view.findViewById(R.id.tv_cars_nm);
			if (car.getNm() != null)
				tvNm.setText(", " + car.getNm() + " " + getResources().getString(R.string.nm) + ")");
			else
				tvNm.setText("");

			// Return the completed view to render on screen
			return view;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Section 0 always maps to position 0; other sections look up their letter's first
			// position. With sections A and B over Audi, BMW and Buick, section 1 gives 1.
			if (sectionIndex == 0) {
				return 0;
			}

			return mapIndex.get(sections[sectionIndex]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}
	}

	public class ArrayListFragment extends ListFragment {
		/**
		 * Level of this page, 0 to 2; it selects the adapter and decides what a click loads.
		 */
		int mNum = 0;

		public ArrayListFragment setNum(int num) {
			mNum = num;
			return this;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d("test", "ArrayListFragment onCreateView " + mNum);
			setHasOptionsMenu(true);
			
			
			View view = super.onCreateView(inflater, container, savedInstanceState);
			
			// Fast scrolling is enabled, and right padding keeps its thumb clear of the item text.
			ListView lv = (ListView)view.findViewById(android.R.id.list);
			lv.setDividerHeight(0);
			lv.setFastScrollEnabled(true);
			float scale = getResources().getDisplayMetrics().density;
			// 18dp right padding for the fast-scroll thumb
			int dpAsPixels = (int) (18*scale + 0.5f);
			lv.setPadding(0, 0, dpAsPixels, 0);
			
			
			
			// The page shows the outer adapter for its level, so data loaded by loadingFinished
			// appears here.
			setListAdapter(adapters.get(mNum));
			return view;
		}
		
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The number is read from arguments only when they exist; getItem sets it through
			// setNum instead.
			if (getArguments() != null)
				mNum = getArguments().getInt("num");

		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// ArrayAdapter reports an item's position as its id, so this looks the item up by
			// position.
			final ResponseElement clickedElement = (ResponseElement) getListAdapter().getItem((int) id);
			currentElement = clickedElement;
			
			// Ancestor titles are put in front, giving the full name; for example, 2.0 TDI under
			// A4 under Audi becomes "Audi A4 2.0 TDI".
			String mark = currentElement.getTitle();
				if (currentElement.getParent() != null) {
					mark = currentElement.getParent().getTitle() + " " + mark;

					if (currentElement.getParent().getParent() != null) {
						mark = currentElement.getParent().getParent().getTitle() + " " + mark;
					}

				}
		
				// On the last level, the connect control is shown and hp and nm are added to the
				// title and stored. On other levels, the next level is loaded instead.
				if (mNum == 2) {
					tvConnect.setVisibility(View.VISIBLE);
					tvReconfigWarning.setVisibility(View.VISIBLE);
					// %N is replaced with the remaining reconfiguration count.
					tvReconfigWarning.setText(getString(R.string.reconf_warning).replace("%N", "" + DeviceStatus.getReconfCount()));
					mark += " " +currentElement.getHp() + "hp " + currentElement.getNm() + "nm";
					BluetoothConnection.setNmToStorage(getActivity(), currentElement.getNm());
					BluetoothConnection.setHpToStorage(getActivity(), currentElement.getHp());
					
				} else {

					MainActivity.startLoading();
					if (lastParseTask != null)
						lastParseTask.interrupt();
					// The clicked id is the request parameter and the clicked element the parent,
					// and the outer fragment receives the result.
					lastParseTask = new ParseTask().setListener(CarSelectorFragment.getInstance())
							.setLvl(mNum + 1).setParameter("" + clickedElement.getId())
							.setParent(clickedElement);
					lastParseTask.start();
				}
			tvCurrCar.setText(mark);
			tvCurrCar.setTextColor(getResources().getColor(R.color.e2dcdc));
				

		}

	}

	@Override
	public void configuredSuccesfully() {
		
		gcmUtils.connect(getActivity());

		// The stored names come from the modification, its parent and its grandparent, so
		// currentElement must be a level-2 item here.
		BluetoothConnection.setCarNameToStorage(getActivity(), currentElement.getTitle()) ;
		BluetoothConnection.setModelToStorage(getActivity(), currentElement.getParent().getParent().getTitle() + " " + currentElement.getParent().getTitle());
		BluetoothConnection.setMacToStorage(getActivity(), BluetoothConnection.getInstance().getMmDevice().getAddress());
		MainActivity.getInstance().startTumbler();
		
		
		// A background thread waits two seconds and then sends the first of DeviceStatus's modes;
		// only a failed command stops the loading indicator.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				BluetoothConnection.getInstance().commandSetMode(new BluetoothConnection.IBluetoothCallback() {

					@Override
					public void commandSuccess(final String answer) {
					}

					@Override
					public void commandFailed() {
						MainActivity.stopLoading();
					}
				}, DeviceStatus.getModes().get(0), 0, 0, 0);
			}
		}).start();
	
	}

}
