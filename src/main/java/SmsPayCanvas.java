/*
 * Shows a full-screen SMS payment screen and drives the sending of a configured number of
 * messages. start reads a resource for the destination, command, message count and unit cost, and
 * another for the text, into static fields. paint and keyPressed dispatch on the static state.
 * verifyCipher moves to STATE_SENDING and raises busy; the run thread then calls
 * SmsStorage.sendSms, stores the running count under channelKey, and repeats until sendCount is
 * reached. exit hands the result to TaskRunner. Almost all state is static and shared through the
 * single instance the constructor records, so the constructor must run before refresh, and running
 * must be true for run to loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SmsPayCanvas extends Canvas implements Runnable {

    /**
     * Records this canvas for the static refresh(). The screen size is read after switching to
     * full-screen mode, so it is taken in that mode.
     */
    public SmsPayCanvas(){
        setFullScreenMode(true);
        instance =this;
        screenWidth=getWidth();//宽度
        screenHeight=getHeight();//高度
    }

    private final static void applyConfig(String port, String dictate) {
    	if(portCode!=port){
    		portCode=port;
        	String[] items=DrawUtil.wrapText(DrawUtil.readResourceText(portCode),1000,Font.getDefaultFont());
			String decodedPort=decodeText(items[0]);
        	String decodedDictate=decodeText(items[1]);        	
        	System.out.println("PORT = "+decodedPort+" DICTATE = "+decodedDictate);
        	// The casts to byte wrap values above 127: "300" parses to 300 and is stored as 44.
        	sendCount=(byte)Integer.parseInt(decodeText(items[2]));
        	eachCost=(byte)Integer.parseInt(decodeText(items[3]));
        	System.out.println("needSendCount = "+sendCount+" eachCost = "+eachCost);
			SmsStorage.setConfig(decodedPort, decodedDictate);
			// Example: 3 messages at 2 each gives totalCost 6.
			totalCost=sendCount*eachCost;
    	}
    	if(dictateCode==dictate)return;
    	messageText=DrawUtil.readResourceText(dictate);
    	refreshPending=true;    
    }
    
    /**
     * channelKey is the storage record under which the sent count is kept. resetScroll makes the
     * main screen open at the top.
     */
    public static final void start(byte mode,String key,String port,String dictate){
		SmsPayCanvas.mode=mode;
		channelKey=key;
        applyConfig(port,dictate);
        resetScroll();

        // The SmsStorage config finally in effect comes from the application properties, replacing
        // the one set inside applyConfig.
        AppProperties p =new AppProperties(MainMIDlet.instance);
    	String code=p.smsCode;
        String dest=p.smsDest;
		SmsStorage.setConfig(dest, code);
    }
    
    /**
     * Compares the stored count with sendCount. Example: sendCount 3 and a stored 1 gives false
     * and caches sentCount 1, which the main screen and the StC placeholder show.
     */
    public static final boolean isSendDone(){
		byte count=SmsStorage.readByte(channelKey);	
		if(count>=sendCount)return true;
		sentCount=count;
		return false;
    }
    
    /**
     * Drops a leading byte-order mark, so an empty text throws at charAt(0). Only the first
     * occurrence of each token is replaced: NSC with sendCount, StC with sentCount, EC with
     * eachCost, TC with totalCost. Example: "共NSC条" with sendCount 2 gives "共2条".
     */
    private final static String parseContent(String text) {
    	char b=text.charAt(0);
    	if(b==(char)0xfeff)text=text.substring(1,text.length());
        int index=text.indexOf("NSC");
        if (index!=-1)text = text.substring(0, index) + sendCount+ text.substring(index+3, text.length());
        index=text.indexOf("StC");
        if (index!=-1)text = text.substring(0, index) + sentCount+ text.substring(index+3, text.length());
        index=text.indexOf("EC");
        if (index!=-1)text = text.substring(0, index) + eachCost+ text.substring(index+2, text.length());
        index=text.indexOf("TC");
        if (index!=-1)text=text.substring(0, index)+totalCost+text.substring(index+2,text.length());
    
        // Line breaks are removed, so wrapping on screen depends only on width.
        text = DrawUtil.replaceAll(text, "\r", "");
        text = DrawUtil.replaceAll(text, "\n", "");
		// The part between the first '[' and ']' is the upper text, and the part between '{' and
		// '}' is the fee text. Both pairs must be present and in order, otherwise substring
		// throws.
		int left=text.indexOf('[')+1;
		int right=text.indexOf(']');
		topText=text.substring(left,right);
		left=text.indexOf('{')+1;
		right=text.indexOf('}');
		bottomText=text.substring(left,right);
		DrawUtil.printDebug(text);
		return text;
	}

	//流程控制============================================================================

	public final void paint(Graphics g){
        // All drawing comes from static methods, which read the shared static fields.
        switch(state){
			case STATE_MAIN:drawMainScreen(g);break;
			case STATE_SENDING:drawSending(g);break;
			case STATE_SEND_SUCCESS:drawSuccess(g);break;
			case STATE_SEND_FAILED:drawSendFailed(g);break;
			case STATE_USER_CANCELLED:drawUserCancelled(g);break;
			case STATE_COMMAND_ERROR:drawCommandError(g);break;
		}
		//test
		g.setColor(0xffff00);
        // The screen drawers leave their own clip, so it is widened before the status overlay is
        // drawn at the top-left.
        g.setClip(0, 0, 500,500);
	    g.drawString(statusText,0,0,0);

	}

	/**
	 * Needs the constructor to have run, since instance is set there.
	 */
	public static final void refresh(){
		instance.repaint();
	}

	public final void keyPressed(int _key){
		switch(state){
			case STATE_MAIN:handleMainKey(_key);break;
			// Key presses are ignored while sending, so input cannot interrupt the run loop's
			// work.
			case STATE_SENDING: break;
			case STATE_SEND_SUCCESS:handleSuccessKey(_key);break;
			case STATE_SEND_FAILED: handleFailedKey(_key);break;
			case STATE_USER_CANCELLED:handleCancelKey(_key);break;
			case STATE_COMMAND_ERROR:handleErrorKey(_key);break;
		}
	}
	/**
	 * A tap in the bottom 25 pixels acts as a soft key: the left 50 pixels as the left key, the
	 * right 50 as the right key. Any other tap counts as the left key. Example on 240x320:
	 * (220,310) gives the right key.
	 */
	public final void pointerPressed(int x, int y){
		int key;
		if ((x <= 50) && (y >= (screenHeight - 25)))
			key = softKeyLeft;
		else if ((x >= (screenWidth - 50)) && (y >= (screenHeight - 25)))
			key = softKeyRight;
		else key = softKeyLeft;
		keyPressed(key);
	}


	//滚动设置=========================================================================================


	//滚动值必须为负数
	private static int contentHeight=0;
	/**
	 * viewHeight is the screen minus the bottom bar. contentHeight is measured by the last
	 * drawMainScreen, in unscrolled coordinates.
	 */
	private static int viewHeight = 0;
	private static boolean canScroll=false;
	/**
	 * scrollY stays between the negative overflow and 0, and is applied with translate.
	 */
	private static int scrollY=0;

	/**
	 * Called before showing the main, failed or cancelled screens, so each starts unscrolled.
	 */
	private final static void resetScroll(){
		contentHeight=0;
		viewHeight = 0;
		canScroll=false;
		scrollY=0;
	}



	//=================1. 主界面显示(刚进入游戏时显示)==============================
	private final static void drawMainScreen(Graphics g){
		int x,y;x=y=0;
    //背景-----------------------------------------------------------
		viewHeight = screenHeight - barHeight;	
		// Content is drawn shifted by scrollY. The visible top therefore sits at y = -scrollY,
		// which is why the background and clip use that value.
		g.translate(0, scrollY);
    //背景-----------------------------------------------------------
    g.setColor(COLOR_BACKGROUND);
    g.fillRect(x,-scrollY,screenWidth,screenHeight);
    //标题背景-----------------------------------------------------------
    	g.setColor(COLOR_TITLE_BACKGROUND);
    	DrawUtil.drawPatternFill(g,x-2,y, screenWidth+4,barHeight+12,PATTERN_STRIPE_HOR);
	   	g.setClip(x,-scrollY,screenWidth,screenHeight);
	  	g.fillRect(x,y+5,screenWidth,barHeight+2);
	//标题-----------------------------------------------------------
    	g.setColor(COLOR_TITLE);
    	g.setFont(titleFont);
    	// Shift binds looser than minus, so this is (screenWidth - textWidth) >> 1. Example: 240
    	// and 64 give 88.
    	g.drawString("支付信息",x+(screenWidth - titleFont.stringWidth("支付信息")>>1), y+7, 0);
		y+=barHeight+12+2;
	//内容-----------------------------------------------------------
		if(refreshPending){	
			totalCost=eachCost*sendCount;	
			parseContent(messageText);
			topLines =DrawUtil.wrapText(topText,screenWidth-10,bodyFont);
			bottomLines=DrawUtil.wrapText(bottomText,screenWidth-10,bodyFont);
			refreshPending=false;
		}
		
		{	
			g.setFont(bodyFont);
			g.setColor(COLOR_CONTENT);

			for (int i = 0; i < topLines.length; i++) {
				g.drawString(topLines[i], 5, y + i * lineHeight, 0);
			}
			y=y+topLines.length*lineHeight+2;		
			
			g.setColor(COLOR_TITLE_BACKGROUND);
			DrawUtil.drawPatternFill(g,x-2,y, screenWidth+4,barHeight+12,PATTERN_STRIPE_HOR);
	   		g.setClip(x,-scrollY,screenWidth,screenHeight);
	  		g.fillRect(x,y+5,screenWidth,barHeight+2);
		//标题-----------------------------------------------------------
    		g.setColor(COLOR_TITLE);
    		g.setFont(titleFont);

			// The same precedence centres this title: (screenWidth - width) >> 1.
			g.drawString("资费说明",screenWidth-titleFont.stringWidth("资费说明")>>1, y+5+2, 0);
	
			y+=(barHeight+12+2);
			g.setColor(COLOR_CONTENT);
			g.setFont(bodyFont);

			for (int i = 0; i < bottomLines.length; i++) {
				g.drawString(bottomLines[i], 5, y + i * lineHeight, 0);
			}
			y=y+lineHeight*bottomLines.length+2;

			g.drawString("已发送短信："+sentCount+"条", 5, y, 0);
			y=y+lineHeight+2;
			
		}
		
	//版本说明------------------------------------------------------------
		g.setColor(COLOR_INFO);
		g.setFont(titleFont);

		g.drawString("Version--" + VERSION, 5, y, 0);
		y+=barHeight;

		// The running y is the total content height, used to decide whether scrolling is needed.
		contentHeight = y;
		
		if (contentHeight > viewHeight) {
			canScroll = true;
		} else {
			canScroll = false;
		}

	//信息区-------------------------------------------------------
		g.translate(0, -scrollY);
		g.setColor(COLOR_TITLE_BACKGROUND);
		g.fillRect(x,screenHeight-barHeight,screenWidth,barHeight);
   		g.setColor(COLOR_TITLE);
		g.drawRect(x,screenHeight-barHeight,screenWidth-1,barHeight);
	//信息-------------------------------------------------------------
		//背景
		g.setColor(0xffffff);
	    g.setFont(titleFont);

	    // While content reaches below the bar, the left key is labelled for moving down. Once the
	    // bottom lines up exactly, or nothing scrolls, it becomes send. Example: content 400, view
	    // 300, scrollY -50 gives 350 > 300, so the move-down label.
	    if (contentHeight + scrollY > viewHeight) {//可以上滚时
			DrawUtil.drawAnchoredText(g, "下移", 3, screenHeight -titleHeight,
					COLOR_DISABLE_TEXT, COLOR_ENABLE_TEXT, 0);
		} else {
			if (contentHeight + scrollY == viewHeight || !canScroll) {
				DrawUtil.drawAnchoredText(g, "发送", 3, screenHeight -
						titleHeight, COLOR_DISABLE_TEXT, COLOR_ENABLE_TEXT,
						0);
			}
		}
			
		DrawUtil.drawAnchoredText(g, "退出",
				screenWidth - 3 - titleFont.stringWidth("退出"), screenHeight -
				titleHeight, COLOR_DISABLE_TEXT, COLOR_ENABLE_TEXT,
				0);
		if(canScroll){
			DrawUtil.drawAnchoredText(g,"上/下",screenWidth-titleFont.stringWidth("上/下")>>1,screenHeight-titleHeight,COLOR_DISABLE_TEXT,COLOR_ENABLE_TEXT,0);
		}
		
	}

    /**
     * Requests another repaint each frame, so the progress bar keeps animating.
     */
    private final static void drawSending(Graphics g){
        drawProgressDialog(g,"正在发送信息...",true);
        refresh();
    }

	/**
	 * A value past the bar width restarts at 0 and is written back to progress, so the caller's
	 * increment continues from the wrapped value.
	 */
	private final static void drawProgressBar(Graphics g, int value,int x,int y,int w,int h,int bg,int cl,int knob){
		if(value>w){value=0;}
		progress=value;
		 g.setColor(0xfffff0);  //背景	
		 g.fillRect(x,y,w,4);	
		 g.setColor(bg);  //背景	
		 g.fillRect(x,y,w,4);		              
	     g.setColor(cl);   //边框
	     g.drawRect(x,y,w,4);
	     g.setColor(knob);   //指示条
	     g.fillRect(x+2,y+2,value-3,1);
	}
	
	private static int progress=0;
    /**
     * The dialog is inset by a sixteenth of the width on each side and is 80 pixels high, centred.
     * Example at 240x320: inset 15, width 210, top 120.
     */
    private final static void drawProgressDialog(Graphics g, String text,boolean showProgress){
    	int w=screenWidth>>4;
    	int h=80;
    	int x=w,y=0,width=screenWidth-(w << 1);
    	y= (screenHeight-h>>1);
    	
    	 //阴影
    	 g.setColor(0x999999);  //阴影
    	 g.fillRect(x+3,y+3,width,h);
    	 
    	 //背景
    	 g.setColor(COLOR_ENABLE_TEXT);  //背景
		 g.fillRect(x,y,width,h);
			
		 //边框
	     g.setColor(0xf77b01);   //边框
	     g.drawRect(x,y,width,h);
    	
	    //发送中-----------------------------------------------------------
	 		g.setFont(titleFont);
			g.drawString(text, screenWidth>>1,screenHeight-barHeight>>1, Graphics.HCENTER|Graphics.TOP);
			if(showProgress){
				// The bar's x is (screenWidth - (width - 20)) >> 1, centring a bar 20 pixels
				// narrower than the dialog near its bottom.
				drawProgressBar(g,progress,screenWidth-(width-20)>>1,(y+h-10),width-20,1+4,0xffffff,0xf28df5,0xff0000);
				progress++;
			}
    }	
   
    //发送错误------------------------------------------------------------------------------------------
    private final static void drawSendFailed(Graphics g){
    	drawMessageScreen(g, "发送失败", "导致发送失败的原因有可能是:手机卡过期,非移动的电话卡,或余额不足订购费用,您可以联系客服咨询.", null, "返回");
    }
    //用户取消
    private final static void drawUserCancelled(Graphics g){
    	drawMessageScreen(g, "用户取消发送","由于您取消了发送信息,与目标端口失去连接,可能需要重新启动一次程序,才能继续付费!", null, "返回");
    }	
    //-----------------------------------------------------------------------------------------------
    private final static void drawMessageScreen(Graphics g,String title,String text,String left,String right){
    	int x,y;x=y=0;
    //背景-----------------------------------------------------------
    g.setColor(COLOR_BACKGROUND);
    g.fillRect(x,-scrollY,screenWidth,screenHeight);
    //标题背景-----------------------------------------------------------
    	g.setColor(COLOR_TITLE_BACKGROUND);
    	DrawUtil.drawPatternFill(g,x-2,y, screenWidth+4,barHeight+12,PATTERN_STRIPE_HOR);
	   	g.setClip(x,-scrollY,screenWidth,screenHeight);
	  	g.fillRect(x,y+5,screenWidth,barHeight+2);
	//标题-----------------------------------------------------------
    	g.setColor(COLOR_TITLE);
    	g.setFont(titleFont);
    	g.drawString(title,x+(screenWidth - titleFont.stringWidth(title)>>1), y+7, 0);
		y+=barHeight+12+2;
	//内容-----------------------------------------------------------
		String[] lines=DrawUtil.wrapText(text,screenWidth-10,bodyFont);
		g.setFont(bodyFont);
		g.setColor(COLOR_CONTENT);
		for (int i = 0; i < lines.length; i++) g.drawString(lines[i],x+5, y+i*lineHeight,0);		
	//信息区-------------------------------------------------------
		g.setColor(COLOR_TITLE_BACKGROUND);
		g.fillRect(x,screenHeight-barHeight,screenWidth,barHeight);
   		g.setColor(COLOR_TITLE);
		g.drawRect(x,screenHeight-barHeight,screenWidth-1,barHeight);
	//信息-------------------------------------------------------------
		//背景
		g.setColor(0xffffff);
	    g.setFont(titleFont);
	    if(left!=null)DrawUtil.drawAnchoredText(g, left,x+3, screenHeight - titleHeight, COLOR_DISABLE_TEXT,COLOR_ENABLE_TEXT,0); 
	    if(right!=null)DrawUtil.drawAnchoredText(g,right,screenWidth-3-titleFont.stringWidth(right), screenHeight-titleHeight, COLOR_DISABLE_TEXT,COLOR_ENABLE_TEXT,0); 
    }  
	//发送成功----------------------------------------------------------------
	private final static void drawSuccess(Graphics g){
		drawMainScreen(g);
		drawProgressDialog(g,"发送成功!",false);

		int y=screenHeight - barHeight;
		g.setColor(COLOR_TITLE_BACKGROUND);
		g.fillRect(0,y,screenWidth,barHeight);
		int offset=1;
   		g.setColor(0xffffff);
		if(progress%20<10){
			g.setFont(titleFont);
	    	g.drawString("按任意键返回游戏!",screenWidth>>1, y+offset,Graphics.HCENTER|Graphics.TOP); 
		}
		progress++;
    }
    //指令或端口错误--------------------------------------------------------------
    private final static void drawCommandError(Graphics g){
    	drawMessageScreen(g, "指令或端口错误", "文本中的指令及端口被修改,导致无法付费,请务必还原文本中的内容,多谢您的合作!",null,  "返回");
    }

	//--------------------------------------------------------------------------------------


    //校验密文-------------------------------------------------------------------
    public final static void verifyCipher(){
		// decodeText returns this same text when decoding fails, and both checks are given it. A
		// match shows the command-error screen instead of sending.
		if(SmsStorage.matchesPort("密文不对,请更正")){
			state=STATE_COMMAND_ERROR;
			return;
		}
		if(SmsStorage.matchesCommand("密文不对,请更正")){
			state=STATE_COMMAND_ERROR;
			return;
		}  
		// Setting busy hands the work to the run thread, which keeps the key handler from
		// blocking.
		state=STATE_SENDING;
		busy = true;
    }

     public final void run() {
		 int result;
		 while(running){
			//可以把发送设置在这里线程中
			 if(busy){
				 // The flag is cleared before sending, so each raise triggers one send.
				 busy=false;
				result=SmsStorage.sendSms();
				switch (result) {
					case 0://发送成功
                                {
                                    sentCount++;
                                    // The count is saved and read back, and completion is judged
                                    // by the stored value. Example with sendCount 2: the first
                                    // success stores 1 and raises busy again, and the second
                                    // stores 2 and reaches success.
                                    SmsStorage.saveByte(channelKey,sentCount);
                                    int count=SmsStorage.readByte(channelKey);
                                    if(count==sendCount){
                                        state=STATE_SEND_SUCCESS;
    
                                        if(mode==MODE_SUSPEND){
                                            // In suspend mode the record is deleted on completion,
                                            // so the next payment counts from zero.
                                            SmsStorage.deleteRecord(channelKey);
                                         }
                                    }else{
                                        busy=true;
                                    }
                                    // Makes the main screen parse the placeholders again with the
                                    // new sentCount.
                                    refreshPending=true;
                                }
                                break;
                        case 1:state=STATE_SEND_FAILED;resetScroll();break;
                        case 2:state=STATE_USER_CANCELLED;resetScroll();break;
                    }
                }
                try{
                    Thread.sleep(100);
                    // The 100 ms repaint drives the progress and blink animations.
                    repaint();
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
		
    //-----------------------------------------------------------------------------------------------------------
    private final static void handleMainKey(int _key){
        if(_key == softKeyLeft || _key==Canvas.KEY_NUM5||_key==Canvas.KEY_STAR){
			if(canScroll){
				if (contentHeight + scrollY > viewHeight) {
					scrollY-=25;
					if(contentHeight + scrollY < viewHeight){
						scrollY+=viewHeight-(contentHeight + scrollY);
					}
				} else {
					if (contentHeight + scrollY == viewHeight){
						verifyCipher();						
					}
				}
			}else{

				verifyCipher();
			}
        }else if(_key == softKeyRight || _key==Canvas.KEY_POUND){ 	
			exit(EXIT_QUIT);		
        }
		// Runs after the checks above, so a single key can both trigger an action and scroll.
		switch(_key) {
			case Canvas.KEY_NUM2: 
			case Canvas.UP:
				if(scrollY<0){
					// Scrolling up is capped at 0, the top.
					scrollY+=25;
					if(scrollY>0){scrollY=0;}
				}
				break;
			case Canvas.KEY_NUM8: 
			case Canvas.DOWN:
				if(contentHeight + scrollY > viewHeight){
					scrollY-=25;
					if(contentHeight + scrollY < viewHeight){
						scrollY+=viewHeight-(contentHeight + scrollY);
					}
				}
				break;
		}
    }

    /**
     * The failed and cancelled screens return to the main screen only on the right soft key or #.
     */
    private final static void handleFailedKey(int _key){
        if(_key==softKeyRight||_key==Canvas.KEY_POUND)state=STATE_MAIN;
    }

    private final static void handleCancelKey(int _key){
        if(_key==softKeyRight||_key==Canvas.KEY_POUND)state=STATE_MAIN;
    }


    /**
     * Any key leaves the success screen.
     */
    private final static void handleSuccessKey(int _key){
		exit(EXIT_SUCCESS);
    }

    private final static void handleErrorKey(int _key){
        if(_key==softKeyRight||_key==Canvas.KEY_POUND){
			state=STATE_MAIN;
        }

    }

	/**
	 * Resetting state readies the canvas for reuse, and clearing running ends the run loop. The
	 * result is set before waiters are woken.
	 */
	private final static void exit(int exitCode){

		state=STATE_MAIN;
		running=false;
		TaskRunner.setResult(exitCode);
		TaskRunner.restoreScreen();
		TaskRunner.wakeWaiters();
		
	}
	
	/*字符串解码*/
	public final static String decodeText(String content) {
		if(content.equals(""))return "";
		String newInfo=null;
		byte data[]=null;
		try{
			StringBuffer stringBuffer=new StringBuffer();
			for(int i = 0; i < content.length(); i++){
					int tem = content.charAt(i)-0x21;
					stringBuffer.append(tem);
			}
			content = stringBuffer.toString();
			int len = content.length();
			
			int varOffset= Integer.parseInt(content.substring(len-0x0005, len ));		
			String varKeys = content.substring(len-0x0005-varOffset, len-0x0005);			
			String varData = content.substring(0x0003-0x0003, len-0x0005-varOffset );
			int varDataLen = 0;
			int varKeysLen=0;

			// Each pair of key digits yields one byte, so the array holds half the key length.
			data=new byte[varKeys.length()>>1];
			for(int i=varKeysLen;i<varKeys.length();i++){
				// The first digit of a pair chooses the sign (0 negates), and the second says how
				// many data digits to read. Example: keys "12" with data "65" produce byte 65.
				int varBoolean = Integer.parseInt(String.valueOf(varKeys.charAt(i)));				
				if(varBoolean==0){
					i++;				
					int varTenbits = Integer.parseInt(String.valueOf(varKeys.charAt(i)));
					byte varByte = (byte)Integer.parseInt(varData.substring(varDataLen,(varDataLen+varTenbits)));
					varDataLen+=varTenbits;
					data[varKeysLen++] = (byte) (varByte * -1);
				}else{
					i++;				
					int varTenbits = Integer.parseInt(String.valueOf(varKeys.charAt(i)));
					byte varByte = (byte)Integer.parseInt(varData.substring(varDataLen,(varDataLen+varTenbits)));
					varDataLen+=varTenbits;
					data[varKeysLen++] = varByte;
				}
			}
		}catch(Exception ex){
			return "密文不对,请更正";
		}
		// The bytes become a String in the platform's default encoding.
		return new String(data);
	}	

	
	/*常量--------------------------------------------------------------*/
	public static final String VERSION="3.0.5";

    //键定义--------------------------------------------------------------
    public static int screenWidth,screenHeight;
    //左 右操作软键
    public static int softKeyLeft=-6;
    /**
     * Public and non-final, so other code can set different soft key codes for handsets that use
     * them.
     */
    public static int softKeyRight=-7;

    
     //状态定义--------------------------------------------------------------
    private final static byte STATE_MAIN=1;//刚进入游戏界面
    private final static byte STATE_SENDING=2;//发送短信期间
    private final static byte STATE_SEND_SUCCESS=3;//发送内容成功,显示期间
    private final static byte STATE_SEND_FAILED=4;//发送错误,显示期间
    private final static byte STATE_USER_CANCELLED=5;//用户取消发送期间
    private final static byte STATE_COMMAND_ERROR=6;//短消息端口错误,显示期间
    /**
     * Shared by paint, the key handlers and the run thread.
     */
    private static byte state=STATE_MAIN;//状态初始化


    /**
     * Passed to TaskRunner.setResult by exit.
     */
    private final static byte EXIT_SUCCESS=3;
    private final static byte EXIT_QUIT=4;
    //模式
    public static final byte MODE_SUSPEND=1;
    
    /**
     * Bytes, so counts and costs above 127 wrap, as noted in applyConfig.
     */
    private static byte sendCount=0;
    private static byte sentCount=0;
    private static byte eachCost=0;
    private static int totalCost=0;

    /**
     * Starts true so the first main-screen draw parses the text.
     */
    private static boolean refreshPending=true;
    private static String messageText=null;
    private static String[] topLines=null;
    private static String channelKey="OnePay";
    private static byte mode=-1;
    private static String portCode="";
    private static String dictateCode="";
    //控制
    public static boolean running=false;//运行
    private static boolean busy =false;//外用控制
    //接口
    private static SmsPayCanvas instance = null;
    private static String topText = null;
    private static String bottomText = null;
    private static String[] bottomLines = null;
    

    //操作栏定义--------------------------------------------------------------
    private static final int COLOR_BACKGROUND=0xeeeeee;
    private static final int COLOR_TITLE_BACKGROUND=0xf75805;
    private static final int COLOR_TITLE=0xffffff;
    private static final int COLOR_DISABLE_TEXT=0x333333;
    private static final int COLOR_ENABLE_TEXT=0xffffff;
    private static final int COLOR_CONTENT=0x333333;
    private static final int COLOR_INFO=0xff3333;
    private static final int PATTERN_STRIPE_HOR=1;

    private static final Font titleFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font bodyFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    private static final int titleHeight = titleFont.getHeight();
    private static final int bodyHeight = bodyFont.getHeight();
    /**
     * Two pixels of padding over each font height give the bar and line spacing used in every
     * layout.
     */
    private static final int barHeight = titleHeight+2;
    private static final int lineHeight = bodyHeight+2;

    /**
     * Drawn at the top-left on every screen, over whatever the state drew.
     */
    public static String statusText="";//文字栏文本
}
