/*
 * Builds a modal dialog out of plain views inside a host RelativeLayout and shows it there. A
 * caller gets a Builder from the helper, sets a title, a message, single-choice items and buttons
 * through chained setters, and then calls show(). show() adds a dimmed full-screen layer to the
 * host, with a centred panel on top of it. The helper and its Builder share four things: the
 * current builder, the shown panel, the host and a default width. exit() clears the first two and
 * empties the host. Rotation is applied after a short delay so the panel has a measured size for
 * its centre pivot, and show(int) keeps the layer hidden until that happens.
 */
package com.obnetro.ThermViewer;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlertDialogHelper {
	private final Context mContext;
	private final RelativeLayout mLayout;
	/**
	 * Latest builder created. It is null when none is built or after exit(), and the null checks
	 * in setRotation and Cancelable rely on that.
	 */
	private Builder mBuilder = null;
	/**
	 * Panel of the dialog on screen. show() sets it at the very end and exit() clears it, so a
	 * non-null value means the dialog is fully built.
	 */
	private LinearLayout mBuilderDIV;
	/**
	 * Default panel width in pixels. Each Builder copies it when constructed, so changing it later
	 * does not resize an existing builder.
	 */
	private int mWidth = 750;
	
	public AlertDialogHelper(Context context,RelativeLayout Layout) {
		mContext = context;
		mLayout = Layout;
	}
	
	/**
	 * Replaces any earlier builder as the current one without closing that builder.
	 */
	public Builder Builder() {
		mBuilder = new Builder(mContext);
		return mBuilder;
	}
	
	public Builder Builder(Context context) {
		mBuilder = new Builder(context);
		return mBuilder;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public LinearLayout getDialogDiv() {
		return mBuilderDIV;
	}
	
	/**
	 * Forwards to the current builder and is ignored when there is none.
	 */
	public void setRotation(int position) {
		if(mBuilder != null) {
			mBuilder.setRotation(position);
		}
	}
	
	/**
	 * which is the checked item index for positive and item clicks, and -1 for negative, close and
	 * dismiss callbacks.
	 */
	public interface OnClickListener {
		public abstract void onClick(Builder dialog, int which);
	}
	
	/**
	 * Holder the builder writes the selected index into. It is written once in
	 * setSingleChoiceItems and again on each selection change, so the caller can read the choice
	 * back at any time.
	 */
	public class ChoiceOnClickListener {
		private int which;
		public void setWhich(int which) {
			this.which = which;
		}
		public int getWhich() { return which; }
	}
	
	/**
	 * Returns true when no dialog exists, leaving the event to the caller. Otherwise it returns
	 * false as handled and closes the dialog only if it is cancelable, which runs the negative and
	 * dismiss callbacks.
	 */
	public boolean Cancelable() {
		if(mBuilder == null) { return true; };
		
		if(mBuilder.getCancelable()) {
			mBuilder.close();
		}
		
		return false;
	}
	
	public class Builder {
		private final Context mContext;
		private RelativeLayout BuilderDivBg;
		
		private View CustomTitleView = null;
		private View CustomMessageView = null;
		
		private CharSequence Title = null;
		private CharSequence Message = null;
		
		private CharSequence[] Items = null;
		private int CheckedItem = 0;
		private ChoiceOnClickListener ChoiceListener;
		private OnClickListener ItemsListener;
		
		private CharSequence PositiveText = null;
		private OnClickListener PositiveListener;
		
		private CharSequence NegativeText = null;
		private OnClickListener NegativeListener;
		
		private OnClickListener DismissListener;
		
		/**
		 * Captured from the helper when this builder is constructed.
		 */
		private int Width = mWidth;
		/**
		 * Rotation waiting for show(). setRotation stores it here while the panel does not exist
		 * yet.
		 */
		private int startPosition = 0;
		
		private boolean CanceledOnTouchOutside = true;
		private boolean Cancelable = true;
		/**
		 * When false, show() leaves the dimmed layer invisible, so that only the delayed rotation
		 * step reveals it.
		 */
		private boolean showTrue = true;
		
		public Builder(Context context) {
			mContext = context;
		}
		
		/**
		 * Setters return the helper's current builder. That is this builder only while it is the
		 * latest one created and not yet exited; after exit() they return null.
		 */
		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			CanceledOnTouchOutside = canceledOnTouchOutside;
			return mBuilder;
		}
		
		public boolean getCanceledOnTouchOutside() {
			return CanceledOnTouchOutside;
		}
		
		public Builder setCancelable(boolean cancelable) {
			Cancelable = cancelable;
			return mBuilder;
		}
		
		public boolean getCancelable() {
			return Cancelable;
		}
		
		/**
		 * Cancels like a negative button: the negative listener gets -1 before the dismiss
		 * listener runs.
		 */
		public void close() {
			if (NegativeListener != null) {
				NegativeListener.onClick(Builder.this, -1);
			}
			
			exit();
		}
		
		/**
		 * Every path that ends the dialog goes through here. removeAllViews empties the whole host
		 * layout, not only this dialog's views.
		 */
		private void exit() {
			if (DismissListener != null) {
				DismissListener.onClick(Builder.this, -1);
			}
			
			mBuilderDIV = null;
			mBuilder = null;
			mLayout.removeAllViews();
		}
		
		public Builder setRotation(final int position) {
			// new Handler() binds to the calling thread's looper, so this must run on a thread
			// that has one. The 10 ms delay gives layout a chance to size the panel; with a width
			// of 750 the pivot x is 375.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if(mBuilderDIV != null) {
						mBuilderDIV.setPivotX(mBuilderDIV.getWidth() >> 1);
						mBuilderDIV.setPivotY(mBuilderDIV.getHeight() >> 1);
						mBuilderDIV.setRotation(position);
						
						// This is the step that reveals a dialog shown through show(int), which
						// left the layer invisible.
						BuilderDivBg.setVisibility(LinearLayout.VISIBLE);
					}else {
						// not shown yet: show() applies the rotation
						startPosition = position;
					}
				}
			}, 10);
			return mBuilder;
		}
		
		public Builder setWidth(int width) {
			Width = width;
			return mBuilder;
		}
		
		public Builder setTitle(CharSequence title) {
			Title = title;
			return mBuilder;
		}
		
		public Builder setCustomTitle(View customTitle) {
			CustomTitleView = customTitle;
			return mBuilder;
		}
		
		public Builder setMessage(CharSequence message) {
			Message = message;
			return mBuilder;
		}
		
		public Builder setCustomMessage(View customMessage) {
			CustomMessageView = customMessage;
			return mBuilder;
		}
		
		/**
		 * The list is built in show() only when listener is non-null, and a checkedItem at or past
		 * the item count is reset to 0 there.
		 */
		public Builder setSingleChoiceItems(CharSequence[] items,int checkedItem,ChoiceOnClickListener cListener,OnClickListener listener) {
			Items = items;
			CheckedItem = checkedItem;
			ChoiceListener = cListener;
			ItemsListener = listener;
			
			if (cListener != null) {
				cListener.setWhich(checkedItem);
			}
			
			return mBuilder;
		}
		
		public Builder setPositiveButton(CharSequence text,OnClickListener listener) {
			PositiveText = text;
			PositiveListener = listener;
			
			return mBuilder;
		}
		
		public Builder setNegativeButton(CharSequence text,OnClickListener listener) {
			NegativeText = text;
			NegativeListener = listener;
			
			return mBuilder;
		}
		
		public Builder setOnDismissListener(OnClickListener listener) {
			DismissListener = listener;
			
			return mBuilder;
		}
		
		/**
		 * Builds the dialog hidden and then rotates it, so the dialog never appears unrotated.
		 */
		public void show(int position) {
			showTrue = false;
			show();
			showTrue = true;
			setRotation(position);
		}
		
		public void show() {
			// Without a context or a host, nothing is built and no callback runs.
			if (mContext == null || mLayout == null) { return; }
			
			BuilderDivBg = new RelativeLayout(mContext);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			mLayout.addView(BuilderDivBg,params);
			// Semi-transparent black layer over the whole host. It consumes every touch, so views
			// underneath get none.
			BuilderDivBg.setBackgroundColor(0xa0000000);
			BuilderDivBg.setVisibility(LinearLayout.INVISIBLE);
			
			BuilderDivBg.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					
					// Only touches outside the panel reach this layer, because the panel consumes
					// its own. Any touch event, not only a completed tap, can close the dialog.
					if (Cancelable && CanceledOnTouchOutside) {
						close();
					}
					
					return true;
				}
			});
			
			final float f;
			
			int width = Width;
			LinearLayout builderDiv = new LinearLayout(mContext);
			LayoutParams params1 = new LayoutParams(width,LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			BuilderDivBg.addView(builderDiv,params1);
			builderDiv.setBackgroundResource(R.drawable.seletor_radius_3_0xff333333);
			builderDiv.setElevation(20);
			// Swallows touches on the panel so they neither reach the layer nor close the dialog.
			builderDiv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			builderDiv.setOrientation(LinearLayout.VERTICAL);
			
			// Size scale for rows and bars, never below 1. A width of 750 gives 0.69, so f1 is 1
			// and a title bar is 140 px high; a width of 1620 gives 1.5 and 210 px.
			f = Width / 1080f;
			final float f1;
			if (f < 1) {
				f1 = 1;
			}else {
				f1 = f;
			}

			// A custom title view replaces the built title bar and is added with default layout
			// params.
			if (CustomTitleView != null) {
				builderDiv.addView(CustomTitleView);
				
			}else if (Title != null) {
				RelativeLayout titleDiv = new RelativeLayout(mContext);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(140 * f1));
				builderDiv.addView(titleDiv,lparams);
				
				titleDiv.setBackgroundResource(R.drawable.seletor_radius_3_0xff333333);
				
				TextView title = new TextView(mContext);
				LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_VERTICAL);

				titleDiv.addView(title, params2);

				title.setTextSize(14);
				TextPaint tp = title.getPaint();
				tp.setFakeBoldText(true);
				title.setPadding(35, 35, 35, 35);
				title.setTextColor(0xffcccccc);
				title.setText(Title);

				// 6 px accent line along the bottom of the title bar.
				RelativeLayout div = new RelativeLayout(mContext);
				LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, 6);
				params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleDiv.addView(div,params3);
				
				div.setBackgroundColor(0xff32b6e6);
			}
			
			RelativeLayout messageDiv = null;
			if (CustomMessageView != null) {
				builderDiv.addView(CustomMessageView);
			}else if (Message != null) {
				messageDiv = new RelativeLayout(mContext);
				final RelativeLayout mDiv = messageDiv;
				// Top corners are rounded only when no title bar sits above the message.
				if (Title == null) {
					messageDiv.setBackgroundResource(R.drawable.seletor_radius_3_tl_tr_0xffffffff);
				}else {
					messageDiv.setBackgroundColor(0xffffffff);
				}
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				builderDiv.addView(messageDiv,lparams);
				
				messageDiv.setPadding(0, 10, 0, 10);
				
				final TextView message = new TextView(mContext);
				LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_VERTICAL);
				messageDiv.addView(message,params2);
				
				message.setPadding(55, 35, 55, 35);
				message.setLineSpacing(1.1f, 1.1f);
				message.setTextSize(14);
				message.setTextColor(0xff000000);
				
				// After the first layout, the measured height decides the final shape. With f1 of
				// 1, a message under 150 px is padded to 150 px, one over 500 px is moved into a
				// 500 px ScrollView, and anything in between stays as is. Returning false cancels
				// this draw pass so the adjusted layout is drawn instead.
				message.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						message.getViewTreeObserver().removeOnPreDrawListener(this);//避免重复调用
						int height = message.getHeight();
						if (height < (int)(f1 * 150)) {
							LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(f1 * 150));
							mDiv.setLayoutParams(lparams);
						}else if (height > (int)(f1 * 500)) {
							// The measured TextView is removed, and a fresh one with the same
							// styling and text is placed inside the ScrollView.
							mDiv.removeView(message);
							
							ScrollView scroll = new ScrollView(mContext);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(f1 * 500));
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							mDiv.addView(scroll, params);

							final TextView message = new TextView(mContext);
							LayoutParams params9 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
							params9.addRule(RelativeLayout.CENTER_VERTICAL);
							params9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params9.rightMargin = params9.leftMargin = (int)(f1 * 35);
							scroll.addView(message,params9);

							message.setPadding(55, 35, 55, 35);
							message.setLineSpacing(1.1f, 1.1f);
							message.setTextSize(14);
							message.setTextColor(0xff000000);
							message.setText(Message);
						}
						
						return false;
					}
				});
				message.setText(Message);
			}
			
			final boolean ItemsElement;
			
			// Items are only built when an item listener is also set; items without one are
			// treated as absent.
			if (Items != null && ItemsListener != null) {
				ItemsElement = true;
				
				final CharSequence[] strs = Items;
				final int ItemsLen = strs.length;
				// A checked index past the end falls back to the first item; a negative one checks
				// none.
				if (CheckedItem >= ItemsLen) {CheckedItem = 0;};

				final ScrollView scroll = new ScrollView(mContext);
				// Shows at most three rows at once. Five items at f1 of 1 give a 420 px list that
				// scrolls.
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)((ItemsLen > 3 ? 3 : ItemsLen) * (140 * f1)));
				builderDiv.addView(scroll,lparams);
				scroll.setBackgroundColor(0xffffffff);

				final LinearLayout linear = new LinearLayout(mContext);
				LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
				scroll.addView(linear,params3);
				linear.setOrientation(LinearLayout.VERTICAL);

				final RadioButton[] divs_sel = new RadioButton[ItemsLen];

				for (int i = 0;i < divs_sel.length;i++) {
					final int ii = i;
					
					RelativeLayout divs = new RelativeLayout(mContext);
					LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(140 * f1));
					linear.addView(divs,lparams1);

					RelativeLayout div = new RelativeLayout(mContext);
					LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					params4.addRule(RelativeLayout.CENTER_VERTICAL);
					divs.addView(div,params4);
					div.setBackgroundResource(R.drawable.sellist_bg_color);

					// Tapping the text part of a row selects it and finishes the dialog at once.
					// The item listener and then any positive listener get the index, and then
					// exit() runs without the negative callback.
					div.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (CheckedItem != ii) {
								// A negative CheckedItem means nothing is checked yet, so there is
								// no radio button to clear.
								if (CheckedItem >= 0) divs_sel[CheckedItem].setChecked(false);
								CheckedItem = ii;
								divs_sel[ii].setChecked(true);

								if (ChoiceListener != null) {
									ChoiceListener.setWhich(CheckedItem);
								}
							}

							if (ItemsListener != null) {
								ItemsListener.onClick(Builder.this, CheckedItem);
								if (PositiveListener != null) {
									PositiveListener.onClick(Builder.this, CheckedItem);
								}

								exit();
							}
						}
					});

					final TextView text = new TextView(mContext);
					LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params5.addRule(RelativeLayout.CENTER_VERTICAL);
					text.setTextSize(14);
					text.setTextColor(0xff000000);
					text.setPadding(55, 35, 55, 35);
					text.setLineSpacing(1.1f, 1.1f);
					text.setText(strs[i]);
					div.addView(text,params5);

					// Tapping the radio button or its column only moves the selection; the dialog
					// stays open until a row or the positive button is tapped.
					View.OnClickListener selClick = new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (CheckedItem != ii) {
								if (CheckedItem >= 0) divs_sel[CheckedItem].setChecked(false);
								CheckedItem = ii;
								divs_sel[ii].setChecked(true);

								if (ChoiceListener != null) {
									ChoiceListener.setWhich(CheckedItem);
								}

							}
						}
					};

					RelativeLayout div1 = new RelativeLayout(mContext);
					LayoutParams params6 = new LayoutParams((int)(140 * f1),LayoutParams.MATCH_PARENT);
					params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					divs.addView(div1,params6);

					divs_sel[i] = new RadioButton(mContext);
					LayoutParams params7 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params7.addRule(RelativeLayout.CENTER_VERTICAL);
					params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params7.rightMargin = (int)(24 * f1);
					div1.addView(divs_sel[i],params7);

					if (CheckedItem == i) {
						divs_sel[ii].setChecked(true);
					}

					divs_sel[i].setOnClickListener(selClick);

					div1.setOnClickListener(selClick);

					RelativeLayout div2 = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
					params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					div2.setBackgroundColor(0xffcccccc);
					divs.addView(div2,params8);
				}

				// Posted so the scroll happens after layout. It leaves one row above the checked
				// one: item 4 at f1 of 1 scrolls to 420 px. For item 0 the target is negative, and
				// ScrollView clamps it to the top.
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.scrollTo(0, (CheckedItem - 1) * (int)(140 * f1));
					}
				});
			}else if (Message == null && CustomMessageView == null) {
				close();
				
				return;
			}else {
				ItemsElement = false;
			}
			
			// With no button bar below it, the message background is swapped for a shape chosen by
			// whether a title is present. A dialog without items is also forced cancelable, so a
			// touch outside can still close it.
			if (PositiveText == null && NegativeText == null) {
				if (messageDiv != null) {
					if (Title == null) {
						messageDiv.setBackgroundResource(R.drawable.seletor_radius_3_bl_br_0xffffffff);
					}else {
						messageDiv.setBackgroundResource(R.drawable.seletor_radius_3_0xffffffff);
					}
				}
				
				if (!ItemsElement) {
					Cancelable = true;
				}
			}else {
				RelativeLayout div = new RelativeLayout(mContext);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(130 * f1));
				builderDiv.addView(div,lparams);
				div.setBackgroundResource(R.drawable.seletor_radius_3_bl_br_0xffffffff);
				
				// Two buttons split the width in half, negative on the left and positive on the
				// right. A width of 750 gives two 375 px buttons with a 1 px divider at x 375.
				if (PositiveText != null && NegativeText != null) {
					RelativeLayout button = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width >> 1,LayoutParams.MATCH_PARENT);
					div.addView(button, params2);
					
					TextView text = new TextView(mContext);
					LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params3.addRule(RelativeLayout.CENTER_VERTICAL);
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					button.addView(text,params3);
					
					text.setTextColor(0xff000000);
					text.setText(NegativeText);
					button.setBackgroundResource(R.drawable.button_bg_color_radius_3_bl);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (NegativeListener != null) {
								NegativeListener.onClick(Builder.this, -1);
							}
							
							exit();
						}
					});
					
					
					RelativeLayout button1 = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width >> 1,LayoutParams.MATCH_PARENT);
					params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					div.addView(button1, params4);
					
					TextView text1 = new TextView(mContext);
					LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params5.addRule(RelativeLayout.CENTER_VERTICAL);
					params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
					button1.addView(text1,params5);
					
					text1.setTextColor(0xff000000);
					text1.setText(PositiveText);
					button1.setBackgroundResource(R.drawable.button_bg_color_radius_3_br);
					button1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The checked index goes to the item listener first and then to the
							// positive listener. With no positive listener neither runs, but the
							// dialog still closes.
							if (PositiveListener != null) {
								if (Items != null && ItemsListener != null) {
									ItemsListener.onClick(Builder.this, CheckedItem);
								}
								
								PositiveListener.onClick(Builder.this, CheckedItem);
							}
							
							exit();
						}
					});
					
					RelativeLayout line = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(1,LayoutParams.MATCH_PARENT);
					params6.leftMargin = width >> 1;
					div.addView(line,params6);
					
					line.setBackgroundColor(0xffcccccc);
					
				}else {
					RelativeLayout button = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					div.addView(button, params2);
					
					TextView text = new TextView(mContext);
					LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params3.addRule(RelativeLayout.CENTER_VERTICAL);
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					button.addView(text,params3);
					
					text.setTextColor(0xff000000);
					if (PositiveText != null) {
						text.setText(PositiveText);
					}else {
						text.setText(NegativeText);
					}
					button.setBackgroundResource(R.drawable.button_bg_color_radius_3_bl_br);
					// A single button acts as positive when positive text is set, and as negative
					// otherwise.
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (PositiveText != null && PositiveListener != null) {
								if (Items != null && ItemsListener != null) {
									ItemsListener.onClick(Builder.this, CheckedItem);
								}
								
								PositiveListener.onClick(Builder.this, CheckedItem);
							}else if(NegativeText != null && NegativeListener != null){
								NegativeListener.onClick(Builder.this, -1);
							}
							
							exit();
						}
					});
				}
				
				// 1 px rule at the top of the button bar, separating it from the body.
				RelativeLayout line = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
				div.addView(line,params10);
				
				line.setBackgroundColor(0xffcccccc);
			}
			
			// show(int) clears showTrue so that the layer is revealed only by the delayed
			// rotation.
			if (showTrue) {
				BuilderDivBg.setVisibility(LinearLayout.VISIBLE);
			}
			
			// Set only after the whole tree is built, so setRotation and getWidth see the panel
			// only once it is complete.
			mBuilderDIV = builderDiv;
			
			// Rotated through setRotation(), whose delay lets layout give the centre pivot.
			if (startPosition != 0) {
				setRotation(startPosition);
			}
		}
		
		/**
		 * Before show() this returns the helper's default width, not this builder's own width, and
		 * getHeight returns 0.
		 */
		public float getWidth() {
			if(mBuilderDIV != null) {
				return mBuilderDIV.getWidth();
			}
			
			return mWidth;
		}
		
		public float getHeight() {
			if(mBuilderDIV != null) {
				return mBuilderDIV.getHeight();
			}
			
			return 0;
		}
	}
	
}
