package ru.jalveza.rschip.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Кастомный ScrollView, используемый во вкладке с переключением между
 * / ECO / STOCK / SPORT / SPORT+
 *
 * Обработка нажатий на элементы здесь не реализована
 *
 */
public class CustomVerticalScrollView extends ScrollView {
	//Высота дочерних элементов ScrollView (вычисляется)
	private float oneChildHeight = -1;
	Context context;

	//Используется для определения текущего положения ScrollView (чтобы определить, какой элемент сейчас выбран)
	private int currItem = -100;
	private boolean currentlyTouching = true;
	private boolean currentlyScrolling;

	//Листенеры для генерации событий при выборе другого элемента
	ArrayList<OnItemChangedListener> listeners = new ArrayList<OnItemChangedListener>();

	//Интерфейс для вызова listener'ов
	public interface OnItemChangedListener{
		public void itemChanged(int item);
	}

	public CustomVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setSmoothScrollingEnabled(true);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

	/**
	 * Отследим нажатие
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = true;

		switch (ev.getAction()) {
			case  MotionEvent.ACTION_DOWN:
				currentlyTouching = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				currentlyTouching = false;
				if (!currentlyScrolling) {
					setCenter(currItem);
					return handled;
				}
		}
		handled = super.onTouchEvent(ev);
		return handled;
	}

	/**
	 * Определим событие касания экрана
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				currentlyTouching = true;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (oneChildHeight == -1) {
			//Вычисляем высоту элементов (важно, чтобы все элементы были одинаковой высоты)
			oneChildHeight = getChildAt(0).getHeight() / ((LinearLayout)getChildAt(0)).getChildCount();
		}//Один элемент = 1/25 от общей высоты

		//Вычисляем центриурующий элемент
		int newItem  = (int)((-(getHeight()/2 + t)) / oneChildHeight) + 12;
		if(newItem <= -10) newItem = -10;
		if(newItem >= 10) newItem = 10;

		//если выбранный элемент изменился - дергаем listener'ы
		if (newItem != currItem) {
			onItemChanged(newItem);
		}

		//если tOld < t - скроллим вниз, при tOld > t - вверх
		//tOld = t <-> scroll already ended
		boolean endOfScroll = (oldt > t ? (t <= 0) : (t >= getChildAt(0).getHeight() - getHeight()));
		if (Math.abs(t - oldt) > 1 && !endOfScroll) {
			currentlyScrolling = true;
		} else {
			currentlyScrolling = false;
			if(!currentlyTouching) {
				setCenter(currItem);
			}
		}
	}

	/**
	 * Отдельная функция, чтобы регистрировать Listener'ы
	 */
	public void registerOnItemChangedListener(OnItemChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Отдельная функция, чтобы удалять Listener'ы
	 */
	public void unregisterOnItemChangedListener(OnItemChangedListener listener) {
		listeners.remove(listener);
	}

	private void onItemChanged(int currItem) {
		this.currItem = currItem;

		//вызываем все listener'ы
		for (OnItemChangedListener listener : listeners) {
			listener.itemChanged(currItem);
		}
	}

	/**
	 * Центрирование на элементе
	 * @param index - номер элемента
	 */
	public void setCenter(int index) {
		if (currItem == -100) {//Если мы отцентрировались в первый раз
			currItem = index;
		}

		//Высота 1 элемента = 1/25 от общей высоты
		if (oneChildHeight == -1) {
			oneChildHeight = getChildAt(0).getHeight() / ((LinearLayout)getChildAt(0)).getChildCount();
		}

		if (index != currItem) {
			onItemChanged(index);
			currItem = index;
		}

		smoothScrollTo(0, (int)((-index + 12.5) * oneChildHeight - getHeight() / 2));
	}

}
