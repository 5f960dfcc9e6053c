/*
 * Runs a ball game on a 7×7 board of colored balls, where a ball jumps along a row or column over
 * a run of same-colored balls of another color into an empty cell, clearing that run and scoring.
 * Touch and key input share one select-or-move flow: a first pick selects a cell, and a later pick
 * either moves through canMoveBall then moveBall or becomes the new selection. After each pick,
 * allBallsFree checks whether any jump remains; if none, saveScore stores the best score and posts
 * to the leaderboard, and state 3 shows the result. The int state drives both paint and input: 0
 * title, 1 play, 2 help, 3 result. Selection and cursor positions are 1-based while board indexes
 * are 0-based, so callers subtract one.
 */
package cytalor;

import app.core.ItemSelectListener;
import app.core.MenuCanvas;
import app.core.MessageBox;
import app.core.ServiceClient;
import app.core.SplashCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener,ItemSelectListener {

  private RecordStore store;

  private Image yellowImage;   //存放黄色小球
  private Image blueImage;     //存放天兰色的小球
  private Image greenImage;    //存放绿色的小球
  private Image pinkImage;     //存放粉色的小球
  private Image redImage;      //存放红色的小球
  private Image aquaImage;     //存放海兰色的小球
  private Image emptyImage;    //存放空白图片
  private Image titleImage;
  private Image boardImage;

  private Image  tileImages[] = new Image[10];


  private int canvasWidth = 0 ;  //屏幕宽度
  private int canvasHeight = 0;  //屏幕高度

  /**
   * With cellSize 23, boardLeft 40 and boardTop 30, board cell [r][c] is drawn at x = 40 + 23c, y
   * = 30 + 23r, so the grid spans 161 pixels each way; paint and pointerPressed both depend on
   * these three values.
   */
  private int cellSize = 23;   //每个方格的大小
  private int boardTop = 30;   //背景顶端位置
  private int boardLeft = 40;  //背景最左端位置
  private int initialMoves = 2;

  private static final int rows = 5;
  private static final int boardSize = 7; //背景大小
  /**
   * Holds 0 for an empty cell and 1 to 6 for a ball color as mapped by imageFor; fillBoard fills
   * it, moveBall changes it and the rule checks read it.
   */
  int board[][] = new int[boardSize][boardSize];   //存放背景颜色,用不同的数字代表

  //----------------------------
  private String label;
  private int pendingScore;

  /**
   * 0 shows only the title, 1 is play, 2 is set while the help text is up, and 3 shows the result
   * box; any press or key in state 0 or 2 returns to 1.
   */
  private int state;                      //状态


  RecordStore gameStore;                   //存放历史最高成绩
  RecordStore nameStore;                   //取用户名
  byte[] buffer;                           //中间变量
  int counter;           //中间变量

  /**
   * 1-based board position of the selected ball, or -1 when nothing is selected; one is subtracted
   * before it is passed to canMoveBall and moveBall.
   */
  private int selectedRow = -1;           //被选中的球的开始位置
  private int selectedCol = -1;           //

  private boolean dirty = false;
  private int phase = 1;       //状态

  private int score = 0;                 //得分

  /**
   * 1-based cursor position, kept between 1 and 7 by keyPressed.
   */
  private int cursorRow = 1;             //光标所在位置
  private int cursorCol = 1;             //

  Random random = new Random(System.currentTimeMillis()); //取随机数用

  private MessageBox infoBox = new MessageBox(null);    //中间对话框

  MenuCanvas menu;    //菜单

  private int bestScore;               //最高分


  /**
   * Posts the score in saveScore and, after being switched to query mode, fetches the leaderboard
   * text in onItemSelected.
   */
  ServiceClient settings = new ServiceClient(0, "cytalor", "score", null, null, 0);

  private String hint = new String();
  private String message = new String();
  private String userName = new String();  //用户名

  public SplashCanvas loader;

  private Display display;


  /**
   * Exceptions from init are only printed, so a failure part way leaves the canvas with whatever
   * was set up before it.
   */
  public GameCanvas(Display display) {
    try {
      this.display = display;
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The menu is built with cytalorMIDlet.instance, which the MIDlet sets before starting the
   * loading thread; the images and board are ready before the MIDlet makes this canvas current.
   */
  private void init() throws Exception {

    //添加命令
    addCommand(new Command("菜单", Command.OK,1));
    addCommand(new Command("退出", Command.EXIT,1));
    String items[] = {"返回游戏","重新游戏","游戏帮助","客服信息","退出游戏","排行榜"};
    menu = new MenuCanvas(cytalorMIDlet.instance, this, this, items );

    setCommandListener(this);   //设置侦听

    //初始化球和背影
    resetState();
    loadImages();
    fillBoard();

    openStores();               //打开历史记录库

  }


  //打开两个游戏存储器
  private void openStores() {

    try {

      // Record 1 holds the best score as decimal text; parseScore throws on non-numeric content,
      // which the catch below turns into a printed message with bestScore left at 0.
      gameStore = RecordStore.openRecordStore("cytalor2", true);  //打开历史数据库
      bestScore = 0;
      if (gameStore.getNumRecords()> 0) {                         //取出历史最高分

        byte [] record = gameStore.getRecord(1);
        bestScore = parseScore(new String(record,0,record.length));
      }

      Random telRandom = new Random(System.currentTimeMillis()); //随机数，用来生成用户名。

      // The user name is made once and kept: if the store already has a record, record 1 is
      // reused, otherwise the absolute value of a random int modulo 100000 is stored as text.
      nameStore = RecordStore.openRecordStore("jumpballrecord", true); //用户名库
      if (nameStore.getNumRecords() > 0) {    //如果已经存在
        byte [] record = nameStore.getRecord(1);
        userName = new String(record,0,record.length);
      }
      else{ //不存在

        String telName = "";
        telName += Math.abs(telRandom.nextInt()) % 100000;

        userName = telName;


        byte [] content = userName.getBytes();
        nameStore.addRecord(content,0,content.length);

      }
      System.out.println("user name is "+userName);

    } catch (Exception e) {
     System.out.println(""+e);
    }
  }


  //保存历史最佳纪录
  private void saveScore(int score) {

    try {

      //判断是否有记录
      if (gameStore.getNumRecords() == 0) {  //如果没有记录，则加入一条记录
        byte[] record = String.valueOf(score).getBytes();
        gameStore.addRecord(record, 0, record.length);
      }

      if (score > bestScore) {              //保存的是最佳纪录，如果比当前要高
        byte[] record = String.valueOf(score).getBytes();
        gameStore.setRecord(1, record, 0, record.length);
        bestScore = score;
      }
      // The leaderboard submission runs on every call, whether or not the score beat the stored
      // best.
      settings.saveRecord("cytalor", "score", userName, String.valueOf(score), 0); //成绩存入排行榜
    }
    catch (Exception e) {
      System.out.println("can not insert recod") ;
    }
  }

  public void commandAction(Command c, Displayable d){

    // Both checks run independently; EXIT closes both record stores before the MIDlet is
    // destroyed.
    if(c.getCommandType() == Command.EXIT) {
      closeStores();
      cytalorMIDlet.exitGame();
    }

    if (c.getCommandType() == Command.OK) { //菜单
      menu.show();
    }

  }

  /**
   * Takes the last character of the decimal text of a random int, so a negative value still yields
   * its last digit, giving 0 to 9; e.g. -1234567 gives 7.
   */
  private int randomDigit(){     //用随机数生成随机的一个数字形式的数

    int temp = random.nextInt();
    String text = String.valueOf(temp);

    text = text.substring(text.length() - 1);

    return parseScore(text);
  }

  //初始化窗口
  private void resetState() {

    // canvasHeight places the score text near the bottom in paint.
    canvasWidth = getWidth();
    canvasHeight = getHeight();

    pendingScore = 0;
    state = 0;
    phase = 1;
  }

  //初始化背景
  private void fillBoard(){

    // Each cell gets a ball from 1 to 6 by redrawing digits until one falls in range; the center
    // cell [3][3] is then cleared so the first jump has an empty target.
    for (int r = 0; r < boardSize; ++r)   //循环

      for (int c = 0; c < boardSize; ++c) {


        int digit = randomDigit();
        while((digit == 0) || (digit > 6))   //不能生成0和6以后的球位置

          digit = randomDigit();

        board[r][c] = digit;
      }

    board[3][3] = 0;    //设置中间空
  }


  public void paint(Graphics g) {

    try{

    // The title screen draws only the title image; the board, score and message box appear from
    // state 1 on.
    if(state==0){ //如果是刚进入，显示游戏标题
      g.drawImage(titleImage,0,0 ,Graphics.LEFT | Graphics.TOP);
      return;
    }

    g.drawImage(boardImage,0,0 ,Graphics.LEFT | Graphics.TOP);


    for(int r = 0; r<boardSize; r++){  //循环显示所有的球
      for(int c = 0; c<boardSize; c++){

        // Empty cells get the empty image, so each repaint covers where earlier balls were.
        g.drawImage(imageFor(board[r][c]), boardLeft + c*cellSize, boardTop + r*cellSize, Graphics.TOP|Graphics.LEFT);
      }
    }
    //画被选中的球
    if(selectedRow>-1&&selectedCol>-1){
      g.setColor(0xff0000);
      g.drawRect(boardLeft + (selectedCol-1)*cellSize,boardTop + (selectedRow-1)*cellSize,cellSize,cellSize);
    }
    //画键盘光标
    g.setColor(0x0000ff);
    g.drawRect(boardLeft + (cursorCol-1)*cellSize + 2,boardTop + (cursorRow-1)*cellSize + 2,cellSize-4,cellSize-4);

    //画窗口下面显示的信息
    g.setColor( 0xff0000 );
    g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) );
    g.drawString(""+score, 85 ,canvasHeight-29, Graphics.TOP|Graphics.LEFT);
    g.setFont( Font.getDefaultFont() );

    if(state==2){
      }


    if(state==3){ //显示得分结果

      // The result text is set only in state 3, while infoBox.draw runs on every non-title paint.
      infoBox.setText("得分", "您的得分是 "+score+" ，最高分是 "+bestScore);
    }

    //在游戏中间显示提示信息
    infoBox.draw(g);
    }
    catch(Exception e ){
      System.out.println("e is "+e);
    }

  }
  //根据数字，显示数字表示的球
  private Image imageFor(int n){

    // Codes outside 0 to 6 fall through to the empty image.
    if(n==0){
      return emptyImage;
    }
    if(n==1){
      return aquaImage;
    }
    if(n==2){
      return blueImage;
    }
    if(n==3){
      return greenImage;
    }
    if(n==4){
      return pinkImage;
    }
    if(n==5){
      return redImage;
    }
    if(n==6){
      return yellowImage;
    }

    return emptyImage;
  }

  //屏幕触摸事件
  public void pointerPressed(int x, int y){

    //如果是游戏首页，直接进入游戏
    if(state == 0){ //如果是刚开始游戏，点击进入游戏开始界面
      state = 1;
      repaint();
      return;
    }

    if(state == 2){ //如果在游戏规则界面中
      state = 1;
      repaint();
      return;
    }

    // Unlike states 0 and 2 there is no return here, so the press that restarts the board also
    // goes on to the board handling below.
    if (state == 3) {     //如果在游戏结果界面
      fillBoard();      //重新开始游戏
      score = 0;
      state = 1;
      repaint();
    }


    if(x>boardLeft && y>boardTop && x<boardLeft+7*cellSize && y<boardTop+7*cellSize){    //如果点击背景范围内

      // Adding one cell before dividing yields a 1-based index; e.g. y = 31 gives (31 - 30 + 23) /
      // 23 = 1 and y = 53 gives 46 / 23 = 2.
      int r1 = (y-boardTop+cellSize)/cellSize;         //进行计算，看点击的是哪个格子
      int c1 = (x-boardLeft+cellSize)/cellSize ;
      //如果有选中的格子
      if(selectedRow>-1 && selectedCol>-1) {

        // A legal jump moves the ball, adds score and clears the selection; otherwise the pressed
        // cell becomes the new selection, so tapping another ball switches to it.
        if (canMoveBall(selectedRow - 1, selectedCol - 1, r1 - 1, c1 - 1)) {  //判断是否可以移动

            moveBall(selectedRow-1, selectedCol-1, r1-1, c1-1);               //加分，在此函数中进行

            selectedRow = -1;
            selectedCol = -1;
          }
          else {     //如果不能移动

          if (r1 > 0 && c1 > 0 && r1 < 8 && c1 < 8) { //在有效范围内
            selectedRow = r1;                      //重设被判断的格子为这次点击格子
            selectedCol = c1;
          }

        }
      }
      else {     //如果没有选中的格子
        selectedRow = r1;                        //直接选中这次点击的格子，以报后面的动作使用。
        selectedCol = c1;
      }

      // Checked after every press inside the board, so a game with no remaining jump ends right
      // after the last move; saveScore runs before the result state is set.
      if(allBallsFree()){ //判断游戏是否结束

        saveScore(score);
        state=3; //棋盘上的球无路可走，游戏结束
      }
    }

    repaint();  //重新显示

  }
  
  public void keyPressed(int keyCode){

        //如果是游戏首页，直接进入游戏
    if(state == 0){ //如果是刚开始游戏，按任意键进入游戏开始界面
      state = 1;
      repaint();
      return;
    }

    if(state == 2){ //如果在游戏规则界面中
      state = 1;
      repaint();
      return;
    }

    if (state == 3) {     //如果在游戏结果界面
      fillBoard();      //重新开始游戏
      score = 0;
      state = 1;
      repaint();
    }
    
    // These two codes open the menu, and the key still goes on through getGameAction below.
    if(keyCode==-7||keyCode==-6){ //软键调出菜单
      
      menu.show();
    }
    
    int action = getGameAction(keyCode);

    switch (action) {     //循用键盘事件响应，根据方向来控制光标。

      case RIGHT: {

        if (cursorCol < 7) {
          ++cursorCol;
        }
        break;
      }

      case UP: {
        if (cursorRow  > 1) {
          --cursorRow ;
        }
        break;
      }

      case DOWN: {
        if (cursorRow  < 7) {
          ++cursorRow ;
        }
        break;
      }
      case LEFT: {
        if (cursorCol  > 1) {
          --cursorCol ;
        }
        break;
      }
      
      // Uses the same select-or-move logic as a board press but with the cursor cell, which needs
      // no range check since the cursor stays within 1 to 7.
      case FIRE:

        //如果选中了格子，但是这次选中的格子不在那个格子上
          if(selectedRow>-1&&selectedCol>-1) {

            if (canMoveBall(selectedRow - 1, selectedCol - 1, cursorRow - 1, cursorCol - 1)) {  //判断是否可以移动
                moveBall(selectedRow - 1, selectedCol - 1, cursorRow - 1, cursorCol - 1);               //加分，在此函数中进行
                selectedRow = -1;
                selectedCol = -1;
            } else {     //如果不能移动
              selectedRow = cursorRow;     //重设被判断的格子为这次点击格子
              selectedCol = cursorCol;
            }
          } else {     //如果没有选中的格子
              selectedRow = cursorRow;      //直接选中这次点击的格子，以报后面的动作使用。
              selectedCol = cursorCol;
          }

          if (allBallsFree()) { //判断游戏是否结束

            saveScore(score);
            state = 3; //棋盘上的球无路可走，游戏结束
          }
        
        break;


      case GAME_A:
        break;
    }

    repaint();
  }

  /**
   * Returning -1 off the board lets allBallsFree compare neighbors without bounds checks; -1 never
   * equals a ball or empty code.
   */
  private int cellAt(int row, int col){  //返回指定行列的点的颜色值，越界返回-1

    if(row>=0&& col>=0 &&row<=6 &&col <=6){
      return board[row][col];
    }

    return -1;
  }

  //判断是否所有的球都死了，不能成为有效移动球
  private boolean allBallsFree(){

    // Returns false as soon as any ball has a legal jump and true when none exists, which callers
    // treat as game over. For each direction the neighbor must be a ball of another color, then it
    // looks past a run of one to four balls matching that neighbor for an empty cell; e.g. 2, 5, 0
    // along a row lets the 2 jump right.
    for(int r = 0; r<boardSize; r++){  //循环所有格子
      for(int c = 0; c<boardSize; c++){

        if(board[r][c]!=0){

          if(cellAt(r-1,c)!=board[r][c]&&cellAt(r-1,c)!=-1&&cellAt(r-1,c)!=0){//有能上跳的
            if(cellAt(r-2,c)==0) return false;
            if(cellAt(r-2,c)==cellAt(r-1,c)){
              if(cellAt(r-3,c)==0) return false;
              if(cellAt(r-3,c)==cellAt(r-2,c)){
                if(cellAt(r-4,c)==0) return false;
                if(cellAt(r-4,c)==cellAt(r-3,c)&&cellAt(r-5,c)==0) return false;
              }
            }
          }
          if(cellAt(r+1,c)!=board[r][c]&&cellAt(r+1,c)!=-1&&cellAt(r+1,c)!=0){//有能下跳的
            if(cellAt(r+2,c)==0) return false;
            if(cellAt(r+2,c)==cellAt(r+1,c)){
              if(cellAt(r+3,c)==0) return false;
              if(cellAt(r+3,c)==cellAt(r+2,c)){
                if(cellAt(r+4,c)==0) return false;
                if(cellAt(r+4,c)==cellAt(r+3,c)&&cellAt(r+5,c)==0) return false;
              }
            }
          }
          if(cellAt(r,c-1)!=board[r][c]&&cellAt(r,c-1)!=-1&&cellAt(r,c-1)!=0){//有能左移的
            if(cellAt(r,c-2)==0) return false;
            if(cellAt(r,c-2)==cellAt(r,c-1)){
              if(cellAt(r,c-3)==0) return false;
              if(cellAt(r,c-3)==cellAt(r,c-2)){
                if(cellAt(r,c-4)==0) return false;
                if(cellAt(r,c-4)==cellAt(r,c-3)&&cellAt(r,c-5)==0) return false;
              }
            }
          }
          if(cellAt(r,c+1)!=board[r][c]&&cellAt(r,c+1)!=-1&&cellAt(r,c+1)!=0){//有能右移的
            if(cellAt(r,c+2)==0) return false;
            if(cellAt(r,c+2)==cellAt(r,c+1)){
              if(cellAt(r,c+3)==0) return false;
              if(cellAt(r,c+3)==cellAt(r,c+2)){
                if(cellAt(r,c+4)==0) return false;
                if(cellAt(r,c+4)==cellAt(r,c+3)&&cellAt(r,c+5)==0) return false;
              }
            }
          }


        }
      }
    }

    return true;

  }

  /**
   * Returns false if any cell holds code 3 or more than one cell holds code 4, and true otherwise;
   * e.g. a board with no 3 and a single 4 returns true.
   */
  private boolean isWon(){   //判断游戏是否获胜

    int yellonum = 0;

    for(int r = 0; r<board.length; r++){  //循环所有格子
      for(int c = 0; c<board.length; c++){

        if(board[r][c] == 3){
          return false;
        }
        else if(board[r][c] == 4){
          yellonum++;

        }
      }
    }

    if(yellonum>1)
      return false;
    return true;
  }

  //移动球
  private void moveBall(int srcRow,int srcCol,int tarRow,int tarCol) {

    // Moves the ball and empties the source and every cell between; both callers check canMoveBall
    // first, which keeps the move on one row or column, so only one of the four branches below
    // runs.
    board[tarRow][tarCol] = board[srcRow][srcCol];

    board[srcRow][srcCol] = 0;

    // Jumping one ball adds 10; a longer jump adds power * 10 + 10, with power starting at 3 and
    // tripling for each jumped ball past the second, so two balls give 40, three give 100 and four
    // give 280.
    int power = 3;
    int jumpscore = 0;
    //设置中间所经过的个格子为零

    if(tarRow > srcRow){

      for(int r = 1; r<tarRow-srcRow; r++){  //循环所有格子

        board[srcRow + r][srcCol] = 0;
        if(r>2)
          power*=3;
      }
      if(tarRow-srcRow==2)  //只跳过一个
        score+=10;
      else{
        score+=(power)*10;
        score+=10;
      }
    }

     if(tarRow < srcRow){

      for(int r = 1; r<srcRow-tarRow; r++){  //循环所有格子

        if (r > 2)
          power *= 3;
        board[srcRow - r][srcCol] = 0;
      }
      if(srcRow-tarRow==2)  //只跳过一个
        score+=10;
      else{
        score+=(power)*10;
        score+=10;
      }
    }
     if(tarCol > srcCol){

      for(int r = 1; r<tarCol-srcCol; r++){  //循环所有格子

        if (r > 2)
          power *= 3;
        board[srcRow][srcCol + r] = 0;
      }
      if(tarCol-srcCol==2)  //只跳过一个
        score+=10;
      else{
        score+=(power)*10;
        score+=10;
      }
    }
     if(tarCol < srcCol){

      for(int r = 1; r<srcCol-tarCol; r++){  //循环所有格子

        if (r > 2)
          power *= 3;
        board[srcRow][srcCol - r] = 0;
      }
      if(srcCol-tarCol==2)  //只跳过一个
        score+=10;
      else{
        score+=(power)*10;
        score+=10;
      }
    }

  }


  private boolean canMoveBall(int srcRow,int srcCol,int tarRow,int tarCol){  //判断目标区域是否可行网格

    int jumptime = 0;
    int jumpscore = 0;

    // The target must differ from the source, share its row or column and be empty, and the source
    // must hold a ball; the direction branch then requires a distance of at least two, a first
    // jumped ball present and colored unlike the mover, and every jumped ball of that same color.
    if(srcRow == tarRow&&srcCol == tarCol)
      return false;

    if(srcRow!=tarRow&&srcCol!=tarCol)
      return false;

    if(board[tarRow][tarCol] != 0) //目标位置不为空
      return false;

    if(board[srcRow][srcCol] == 0)//未选中
      return false;

    //行上移动
    if(tarRow > srcRow){

      if(tarRow - srcRow==1){  //如果只移动一格
        return false;
      }//endif

      // E.g. moving from row 0 to row 3 in a column holding 1, 4, 4, 0 passes: the first jumped
      // ball is 4, not 1, and both jumped cells are 4.
      int colcolor = board[srcRow+1][srcCol];

      if(colcolor==board[srcRow][srcCol]){ //如果跳过的格子和当前的颜色一样
        return false;
      }

      // An empty first cell is rejected here, since the check above only compared it with the
      // mover's color.
      if(board[srcRow+1][srcCol]==0) //第一个格子必须有球
        return false;

      //其余的球必须颜色相同
      for(int r = 1; r<tarRow-srcRow; r++){  //循环所有格子

        if(!(colcolor==board[srcRow+r][srcCol]))
          return false;
      }//endfor

    }//endif

    if(tarRow < srcRow){

      if(srcRow - tarRow==1){  //如果只移动一格
        return false;
      }//endif

      int colcolor = board[srcRow-1][srcCol];

      if(colcolor==board[srcRow][srcCol]){ //如果跳过的格子和当前的颜色一样
        return false;
      }

      if(board[srcRow-1][srcCol]==0) //第一个格子必须有球
        return false;

      //其余的球必须颜色相同
      for(int r = 1; r<srcRow-tarRow; r++){  //循环所有格子

        if(!(colcolor==board[srcRow-r][srcCol]))
          return false;
      }//endfor

    }//endif

    if(tarCol > srcCol){

      if(tarCol - srcCol==1){  //如果只移动一格
        return false;
      }//endif

      int colcolor = board[srcRow][srcCol+1];

      if(colcolor==board[srcRow][srcCol]){ //如果跳过的格子和当前的颜色一样
        return false;
      }

      if(board[srcRow][srcCol+1]==0) //第一个格子必须有球
        return false;

      //其余的球必须颜色相同
      for(int r = 1; r<tarCol-srcCol; r++){  //循环所有格子

        if(!(colcolor==board[srcRow][srcCol+r]))
          return false;
      }//endfor

    }//endif

    if(tarCol < srcCol){

      if(srcCol - tarCol==1){  //如果只移动一格
        return false;
      }//endif

      int colcolor = board[srcRow][srcCol-1];

      if(colcolor==board[srcRow][srcCol]){ //如果跳过的格子和当前的颜色一样
        return false;
      }

      if(board[srcRow][srcCol-1]==0) //第一个格子必须有球
        return false;

      //其余的球必须颜色相同
      for(int r = 1; r<srcCol-tarCol; r++){  //循环所有格子

        if(!(colcolor==board[srcRow][srcCol-r]))
          return false;
      }//endfor

    }//endif

      return true;

  }


  private void loadImages() {   //从从文件夹中取出图片并存放在内存中

    try {

      // A failed load is only printed, so that image and every later one in this list stay null
      // for paint.
      aquaImage = Image.createImage("/res/aqua.png");
      blueImage = Image.createImage("/res/blue.png");
      greenImage = Image.createImage("/res/green.png");
      pinkImage = Image.createImage("/res/pink.png");
      redImage = Image.createImage("/res/red.png");
      yellowImage = Image.createImage("/res/yellow.png");
      emptyImage = Image.createImage("/res/empty.png");

      boardImage = Image.createImage("/res/caiqiudi.png");
      titleImage = Image.createImage("/res/title.png");

    }
    catch (IOException e) {
      System.out.println(""+"e is "+e);
    }
  }


  //从字符中取整型
  private int parseScore(String text) {

    // Integer.parseInt throws NumberFormatException on non-numeric text; callers pass a single
    // digit or text read from the score store.
    final Integer i = new Integer(1);
    return Integer.parseInt(text);
  }


  //关闭所有系统中定义的记录仓库
  private void closeStores(){

      // Any failure, such as a store that never opened, is ignored so exit still goes ahead.
      try {
      gameStore.closeRecordStore();
      nameStore.closeRecordStore();
      }
      catch (Exception ex) {}
  }



  /**
   * Menu indices follow the items array built in init: 0 back, 1 restart, 2 help, 3 support, 4
   * exit, 5 leaderboard.
   */
  public void onItemSelected(int index, String choice) {

    switch (index) {
      case 0: {
          menu.cancel();
          break;
        }
      // Restart refills the board, zeroes the score and returns to play; the stored best score is
      // untouched.
      case 1: {
        menu.cancel();
        fillBoard();
        state = 1;
        score = 0;
        repaint();
        break;
      }
      case 2: {
        menu.showText( "游戏帮助",
              "触摸笔点击，选择彩球，可以跳过一个或者多个相同颜色连续的彩球，但是移动的彩球和被跳过的彩球颜色不能相同。"
              );
        // State 2 makes the next press or key return to play.
        state = 2;
        break;
      }
      case 3: {
          menu.showText("客服信息","客服电话:_(000)55501234__Email:_service@support.example" );
          break;
        }
      case 4: {
        closeStores();
        cytalorMIDlet.exitGame();
        break;
      }
      case 5: {
          // Switches the shared client to query mode so request fetches the leaderboard, whose
          // text is shown as returned.
          settings.setMethodType(ServiceClient.METHOD_QUERY);
          menu.showText("排行榜", settings.request());
          break;
        }

      default:
        break;
    }

  }

  public Image cropImage(Image sourceImage, int x, int y, int width, int height){

    // Copies a region by drawing the source shifted by -x, -y onto a new mutable image, so the
    // pixel at (x, y) lands at (0, 0); e.g. x 23, y 0 with size 23 takes the second 23-pixel tile
    // of a row.
    Image temp = Image.createImage(width, height);
    Graphics g2 = temp.getGraphics();
    g2.drawImage(sourceImage, -x, -y, Graphics.TOP|Graphics.LEFT);

    return temp;

  }

  private int[] splitDigits(int value) {

      // Returns the decimal digits most significant first, e.g. 305 gives {3, 0, 5}; a negative
      // value would pass "-" to parseInt and throw.
      String text = String.valueOf(value);
      final int length = text.length();

      int[] digits = new int[length];

      for (int i = 0; i < length; i++) {
        String c = text.substring(i, i + 1);
        digits[i] = Integer.parseInt(c);
      }

      return digits;
    }
}
