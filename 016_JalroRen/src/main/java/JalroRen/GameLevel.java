package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel
{

    // variáveis básicas
    private boolean levelEnded = false; // fim do jogo (último nível passado)
    private boolean inDialog = true; // janela ativa
    private Font font; // fonte
    private Random random = new Random(); // gerador aleatório
    protected Image background; // fundo
    protected Image mapImage; // elementos do cenário
    protected Image tileImage; // imagem passada aos personagens
    private boolean needsRedraw; // marca se precisa redesenhar o cenário
    private boolean hudDirty; // flag da hud (placar)
    static int marginTop; // margem superior da área de jogo
    static int viewHeight = 140; // altura da janela de jogo
    static int levelIndex = 0; // índice do mapa atual
    static int tileSize = 24; // tamanho do bloco
    static int mapPixelWidth; // largura do mapa em pixels
    static int mapPixelHeight; // altura do mapa em pixels
    static int maxLevelReached = 0; // mapa máximo jogado
    // informações visuais
    private int cameraX; // posição x da câmera
    private int cameraY; // posição y da câmera
    private int firstCol; // primeira coluna visível
    private int firstRow; // primeira linha visível
    private int lastCol; // última coluna visível
    private int lastRow; // última linha visível
    private int shakeX; // efeito de cortina horizontal
    private int shakeY; // efeito de cortina vertical

    // definição de tipos de blocos
    public static final int CELL_BLOCKED = 64; // fora do mapa
    public static final int CELL_OPEN = 1; // terreno livre
    public static final int CELL_HALF = 2;
    public static final int CELL_SOLID = 4;
    public static final int CELL_WATER = 8;
    // tipo de cada tile, indexado pelo valor do tile no mapa
    private int[] tileCosts = { CELL_OPEN, CELL_HALF, CELL_HALF, CELL_HALF,
            CELL_HALF, CELL_OPEN | CELL_SOLID, CELL_HALF | CELL_SOLID,
            CELL_HALF, CELL_OPEN, CELL_HALF, CELL_HALF,
            CELL_HALF | CELL_SOLID, CELL_HALF | CELL_SOLID};
    // scripts
    // vitória
    private String[] winMessages = { "队员：队长，任务完成了", "歪歪：好，大家辛苦了", };
    // fim do jogo
    private String[] loseMessages = { "队员：上级派人来了", "歪歪：哇，估计是要有大任务了", "歪歪：今天先收队", };
    // roteiro do nível
    public static String[][] levelScripts = {
            // nível 1
            { "第一关：初试身手", "歪歪：近来附近敌军情况如何?",
                    "队员甲：鬼子活动越来越猖狂了，昨天把张庄的张小二抓走了。",
                    "队员乙：现在三两个鬼子也敢出来活动，昨天李庄的猪一头也没剩下。。。",
                    "歪歪：岂有此理，先狠狠教训他们一顿，让他们不敢随便出来活动。", "任务：杀死8个鬼子。", },
            // nível 2
            { "第二关：反击", "队员：昨天大队鬼子开到王庄。", "歪歪：嗯？",
                    "队员：在庄子四周修了几个小哨所，我们的游击队员活动受到了很阻碍。", "歪歪：干掉他们。", "任务：炸毁全部哨所。", },
            // nível 3
            { "第三关：保护地道", "队员：不好了。", "歪歪：嗯？",
                    "队员：何二鬼子带领大批日本人找到了我们的地道入口!", "歪歪：知道了，组织队员，马上出发。",
                    "任务：消灭进入地道的全部鬼子。", },
            // nível 4
            { "第四关：炸碉堡", "歪歪：告诉大家一个好消息。", "队员：好啊。",
                    "歪歪：我方主力部队要攻打附近县城了。", "队员：终于等到了。", "歪歪：要求我们相机炸毁南门的碉堡",
                    "队员：没问题", "任务：炸毁全部碉堡", },
            // nível 5
            { "第五关： 新式坦克", "队员：我们的侦察员得到一个情报", "歪歪：说", "队员：昨天鬼子从本土新运来100辆坦克，全部在附近的基地。",
                    "歪歪：我们把他们干掉，岂不是给正面兄弟一个支持。", "队员：队长高明。", "任务：炸毁坦克。", },
            // nível 6
            { "第六关：消灭731部队", "歪歪：上级情报说，我们附近有个731部队。", "队员：日本人都不是好鸟。",
                    "歪歪：这个731部队更坏，他们研究化学武器，用中国的活人做实验。", "队员：消灭他们。",
                    "歪歪：正是，情报说他们的基地在一个山洞中，进入基地需要4把钥匙", "任务：找到4把钥匙", },
            // nível 7
            { "第七关：消灭杀人魔王", "队员：情报说杀人魔王谷寿夫的部队要从附近经过。", "歪歪：哼，不能让他看到明天的太阳！",
                    "队员：为南京死难的中国人报仇。", "任务：消灭谷寿夫", }, };
    // dados dos níveis: [1] tipo da condição de vitória, [2] parâmetro
    private int[][] levelConfig = { { 0, 0, 8 },
            { 1, 1, 0 },
            { 1, 0, 0 },
            { 0, 1, 1 },
            { 1, 1, 2 },
            { 1, 2, 4 },
            { 0, 3, 0 },
    };
    // matriz com os tiles carregados
    private int[][] tileMap;
    // lista com os jogadores
    private Cat hero; // jogador
    private Cat[] enemies; // inimigos
    private Actor[] units; // unidades
    private int enemyCount = 0; // contagem de inimigos
    private int unitCount = 0; // contagem de unidades
    // informações do jogador
    protected int energy; // energia
    protected int gold; // ouro
    protected int budget; // quantidade disponível para spawnUnit
    protected int lives; // vidas
    protected int stage; // nível do estágio
    protected int bombs; // contador da condição de vitória do tipo 2
    protected int keys; // contador da condição de vitória do tipo 0
    // posição do herói
    protected int heroX;
    protected int heroY;
    // estados de inicialização
    private int phase; // etapa de abertura do nível
    private int messageTimer = 0; // tempo restante de exibição da mensagem
    private int idleTicks = 0; // tempo parado do herói
    // etapas
    private final int STATE_INIT = 0;
    private final int STATE_PLAY = 1;
    private final int STATE_END = 2;
    // mensagem atual
    private String message = null;
    // ref para a tela de jogo
    protected GameCanvas gameCanvas;

    // construtor
    public GameLevel(Font gameFont, GameCanvas gCanvas) throws Exception
    {
        // fonte e ref do canvas
        font = gameFont;
        gameCanvas = gCanvas;
        // cálculos de margem
        marginTop = (GameCanvas.screenHeight - tileSize - viewHeight) / 2;
        // carrega imagens necessárias
        mapImage = Image.createImage("/map.png");
        tileImage = Image.createImage("/bl.png");
        // gera instâncias
        hero = new Cat(tileImage, this, null);
        // instancia todos os inimigos como variáveis
        enemies = new Cat[28];
        for (int i = 0; i < enemies.length; i++)
            enemies[i] = new Cat(tileImage, this, hero);
        // todas as unidades
        units = new Actor[28];
        for (int i = 0; i < units.length; i++)
            units[i] = new Actor(this, GameCanvas.spriteSheet, hero);
    }

    // definição da câmera de jogo
    boolean moveCamera(int x, int y, boolean front)
    {
        // pega antiga posição da câmera
        int camX = cameraX;
        int camY = cameraY;
        // posiciona o personagem a 3/4 ou a 1/4 da largura da tela,
        // conforme o lado para onde olha
        cameraX = front ? GameCanvas.screenWidth * 3 / 4 - x
                : GameCanvas.screenWidth / 4 - x;
        if (cameraX > 0)
            // não passa da borda esquerda do mapa
            cameraX = 0;
        // se já estiver mostrando a borda direita do mapa
        // não permitir a câmera passar dela
        if (GameCanvas.screenWidth - cameraX > mapPixelWidth)
            cameraX = GameCanvas.screenWidth - mapPixelWidth;
        // o mesmo para a borda inferior
        cameraY = viewHeight * 2 / 3 - y;
        // The bottom is clamped but the top is not, so the rows above the map are skipped in
        // drawTiles.
        if (viewHeight - cameraY > mapPixelHeight)
            cameraY = viewHeight - mapPixelHeight;
        // houve mudança na view do jogo?
        if (camX != cameraX || camY != cameraY)
        {
            // a câmera mudou, o cenário precisa ser redesenhado
            needsRedraw = true;
            // resetar valores de posição
            updateBounds();
            return true;
        } else
            return false;
    }

    // encontra unidade parada para usar ao
    // spawnar unidade na tela
    private Actor allocUnit()
    {
        // procura por uma unidade parada na tela
        for (int i = 0; i < unitCount; ++i)
            if (units[i].isInactive())
                return units[i];
        // nenhuma unidade livre, tentar adicionar mais
        if (unitCount >= units.length)
            return null;
        // atualiza contagem de unidades ativas
        ++unitCount;
        // novo elemento em [unitCount -1]
        return units[unitCount - 1];
    }

    // limita a área visível do mapa aos limites da matriz
    private void updateBounds()
    {
        // colunas visíveis
        firstCol = -cameraX / tileSize;
        lastCol = (GameCanvas.screenWidth - cameraX + tileSize - 1) / tileSize;
        if (lastCol > tileMap[0].length)
            lastCol = tileMap[0].length;
        // linhas visíveis
        firstRow = -cameraY / tileSize;
        lastRow = (viewHeight - cameraY + tileSize - 1) / tileSize;
        if (lastRow > tileMap.length)
            lastRow = tileMap.length;
    }

    // desenha todos os tiles do mapa
    private void drawTiles(Graphics g, int firstCol, int firstRow, int lastCol,
            int lastRow, int cameraX, int cameraY, int[][] map)
    {
        int y = cameraY + firstRow * tileSize;
        int tileImageWidth = mapImage.getWidth();
        // desenha linha por linha
        for (int row = firstRow; row < lastRow; ++row)
        {
            // Rows above the map are skipped, but y still advances so the rows below line up.
            if (row < 0)
            {
                y += tileSize;
                continue;
            }
            int x = cameraX + firstCol * tileSize;
            // da esquerda para a direita
            for (int col = firstCol; col < lastCol; ++col)
            {
                // pega valor do tile a ser desenhado
                int index = map[row][col] & 0xFF;
                // The column is tested after map[row][col] is read, so a negative firstCol would
                // index out of range first.
                if (col < 0 || index <= 0)
                    // vazio
                    x += tileSize;
                else
                {
                    // recorta o bloco, sem passar da área de jogo
                    if (y + tileSize < marginTop + viewHeight)
                        g.setClip(x, y, tileSize, tileSize);
                    else
                        g.setClip(x, y, tileSize, (marginTop + viewHeight) - y);
                    // desenha posição do tile no cenário
                    g.drawImage(mapImage, x - (map[row][col] - 1) * tileSize, y,
                            Graphics.LEFT | Graphics.TOP);
                    // posição do próximo tile
                    x += tileSize;
                }
            }
            y += tileSize;
        }
        // restaura área original do canvas
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // centro do bloco em pixels
    private int tileCenter(int pos)
    {
        return pos * tileSize + (tileSize >> 1);
    }

    // carrega um nível
    void loadLevel(int levelNo, boolean init)
    {
        if (levelNo < 0)
            levelNo = 0;
        boolean init1 = init;
        try
        {
            // precisa atualizar hud, e todo o visual
            hudDirty = true;
            needsRedraw = true;
            // inicialização
            if (init1)
            {
                gold = 99;
                budget = 20;
                levelIndex = levelNo;
                lives = 3;
                stage = 0;
            } else
            {
                // avança para o próximo nível
                ++levelIndex;
                // Reaching past the last levelConfig row sets levelEnded and returns before the
                // reset. The current map and actors are kept.
                if (levelIndex >= levelConfig.length)
                {
                    // ganhou o jogo
                    levelEnded = true;
                    return;
                }
                // atualiza mapa máximo jogado
                if (maxLevelReached < levelIndex + 1)
                    maxLevelReached = levelIndex + 1;
                gold += 50;
                budget += 10;
                // adiciona mais uma vida ao jogador
                if (lives < 9)
                    ++lives;
                ++stage;
            }
            // reconfigura jogador
            energy = 20;
            bombs = 0;
            keys = 0;
            idleTicks = 0;
            // carrega o novo background
            background = null;
            background = Image.createImage("/bk.png");
            // reseta o herói
            hero.reset();
            // verifica todos inimigos para resetar
            for (int i = 0; i < enemies.length; i++)
                enemies[i].reset();
            // faz o mesmo para as unidades
            for (int i = 0; i < units.length; i++)
                units[i].reset();
            // lê o arquivo de dados dos níveis
            InputStream inputStream = this.getClass().getResourceAsStream(
                    "/data.png");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // pula dados dos níveis anteriores
            dataInputStream.skipBytes(levelIndex * 12);
            // coloca nas vars as informações do nível atual que irá carregar
            int col = dataInputStream.readInt();
            int row = dataInputStream.readInt();
            // pula o restante do cabeçalho e os mapas anteriores
            dataInputStream.skipBytes(dataInputStream.readInt()
                    + (7 * 12 - (levelIndex + 1) * 12));
            // cria a matriz do mapa, a princípio vazia
            tileMap = new int[row][col];
            // calcula altura e largura do mapa
            mapPixelHeight = tileMap.length * tileSize;
            mapPixelWidth = tileMap[0].length * tileSize;
            // começa a contagem zerada dos inimigos e unidades
            enemyCount = 0;
            unitCount = 0;
            // loop pela matriz, verificar todos blocos do mapa
            for (int y = 0; y < tileMap.length; ++y)
                for (int x = 0; x < tileMap[y].length; ++x)
                {
                    // cada célula: direção << 16 | id << 8 | tile
                    int intCell = dataInputStream.readInt();
                    int id = (intCell >> 8) & 0xFF;
                    int cell = intCell & 0xFF;
                    // The direction keeps the sign of the whole int, because it uses an arithmetic
                    // shift with no mask.
                    int dir = intCell >> 16;
                    // define bloco vazio
                    tileMap[y][x] = 0;
                    int cx = tileCenter(x);
                    // cy is the bottom edge of the cell, not its centre. For tileSize 24 and row 2
                    // it is 2*24+12+12 = 72.
                    int cy = tileCenter(y) + (tileSize >> 1);
                    switch (cell)
                    {
                    // Cell 16 falls through on purpose, and the fall-through skips the enemy
                    // branch of case 15. Like 13 and 14, it leaves the map cell empty and clears
                    // id, so the id switch below is skipped.
                    case 16:
                        --cell;
                    // unidade
                    case 13:
                    case 14:
                        cell -= 13;
                        // Cell 13 spawns kind 0x65 and cell 14 spawns kind 0x66; cell 16 is first
                        // turned into 15, so after the minus 13 it spawns kind 0x67.
                        units[unitCount].spawn(cx, cy, cell + 0x65, dir);
                        ++unitCount;
                        id = 0;
                        break;
                    case 15: // inimigo do tipo 3
                        enemies[enemyCount].startAnimation(0x03, cx, cy);
                        ++enemyCount;
                        id = 0;
                        break;

                    default: // bloco faz parte do mapa
                        tileMap[y][x] = cell;
                        break;
                    }
                    // trata ID, se houver
                    if (id != 0)
                        switch (id)
                        {
                        case 1:
                        case 2:
                        case 3:
                            units[unitCount].spawn(cx, cy,
                                    (0x69 + id - 1), dir);
                            ++unitCount;
                            break;
                        case 4:
                            enemies[enemyCount].startAnimation(0x04, cx, cy);
                            ++enemyCount;
                            break;
                        case 5:
                            enemies[enemyCount].startAnimation(0x01, cx, cy);
                            ++enemyCount;
                            break;
                        case 6:
                            if (dir == 0)
                                enemies[enemyCount].startAnimation(0x02, cx, cy);
                            else
                                enemies[enemyCount].startAnimation(0x08, cx, cy);
                            ++enemyCount;
                            break;
                        case 7: // posição inicial do herói
                            heroX = cx;
                            heroY = cy;
                            hero.startAnimation(0, cx, cy);
                            break;
                        default:
                            break;
                        }
                }
            // fecha arquivo
            dataInputStream.close();
            levelEnded = false;
            inDialog = true;
            // abre com o efeito de cortina
            phase = STATE_PLAY;
            // cortina horizontal ou vertical, ao acaso
            if (random.nextInt() > 0)
            {
                shakeX = 0;
                shakeY = GameCanvas.screenHeight / 2;
            } else
            {
                shakeX = GameCanvas.screenWidth / 2;
                shakeY = 0;
            }
        } catch (Exception e)
        {
        }
        // levelChangeEffect is called twice only when advancing a level; this does not happen on
        // the first load.
        if (!init1)
        {
            // avisa o canvas da troca de nível
            gameCanvas.levelChangeEffect();
            gameCanvas.levelChangeEffect();
        }
    }

    // leitura do estado salvo
    boolean readState(DataInputStream dataInputStream)
    {
        try
        {
            // testa identificador do estado
            if (dataInputStream.readInt() != 0x12345678)
                return false;
            // mapa mudou, redesenha tudo
            hudDirty = true;
            needsRedraw = true;
            // The field order must stay exactly the same as in writeState. Any change in either
            // method breaks saved states.
            heroX = dataInputStream.readInt();
            heroY = dataInputStream.readInt();
            gold = dataInputStream.readInt();
            budget = dataInputStream.readInt();
            levelIndex = dataInputStream.readInt();
            lives = dataInputStream.readInt();
            stage = dataInputStream.readInt();
            energy = dataInputStream.readInt();
            bombs = dataInputStream.readInt();
            keys = dataInputStream.readInt();
            idleTicks = 0;
            // reload background
            background = null;
            background = Image.createImage("/bk.png");
            // pega dados do mapa
            int col = dataInputStream.readInt();
            int row = dataInputStream.readInt();
            tileMap = new int[row][col];
            // recalcula tamanho do mapa
            mapPixelHeight = tileMap.length * tileSize;
            mapPixelWidth = tileMap[0].length * tileSize;
            enemyCount = dataInputStream.readInt();
            unitCount = dataInputStream.readInt();
            for (int y = 0; y < tileMap.length; y++)
                for (int x = 0; x < tileMap[y].length; x++)
                    tileMap[y][x] = dataInputStream.readInt();
            // estados dos personagens
            hero.readState(dataInputStream);
            // The state of every pooled enemy and unit is read, not only the first enemyCount or
            // unitCount, to match writeState.
            for (int i = 0; i < enemies.length; ++i)
                enemies[i].readState(dataInputStream);
            for (int i = 0; i < units.length; ++i)
                units[i].readState(dataInputStream);
        } catch (Exception pfEx)
        {
            return false;
        }
        levelEnded = false;
        inDialog = false;
        // A restore goes straight to normal play, with no curtain and no script.
        phase = STATE_INIT;
        // sem cortina
        shakeX = 0;
        shakeY = 0;
        return true;
    }

    // escreve o estado atual do jogo
    void writeState(DataOutputStream dataOutputStream)
    {
        try
        {
            // identificador do estado
            dataOutputStream.writeInt(0x12345678);
            // escreve dados gerais do jogador
            dataOutputStream.writeInt(heroX);
            dataOutputStream.writeInt(heroY);
            dataOutputStream.writeInt(gold);
            dataOutputStream.writeInt(budget);
            dataOutputStream.writeInt(levelIndex);
            dataOutputStream.writeInt(lives);
            dataOutputStream.writeInt(stage);
            dataOutputStream.writeInt(energy);
            dataOutputStream.writeInt(bombs);
            dataOutputStream.writeInt(keys);
            // escreve o cenário
            dataOutputStream.writeInt(tileMap[0].length);
            dataOutputStream.writeInt(tileMap.length);
            dataOutputStream.writeInt(enemyCount);
            dataOutputStream.writeInt(unitCount);
            for (int y = 0; y < tileMap.length; y++)
                for (int x = 0; x < tileMap[y].length; x++)
                    dataOutputStream.writeInt(tileMap[y][x]);
            // estados dos personagens
            hero.writeState(dataOutputStream);
            for (int i = 0; i < enemies.length; ++i)
                enemies[i].writeState(dataOutputStream);
            for (int i = 0; i < units.length; ++i)
                units[i].writeState(dataOutputStream);
        } catch (Exception e)
        {
        }
    }

    // toque na tela e passo do jogo
    boolean handleTouch(int type, int x, int y)
    {
        if (type == 1)
        {
            if (GameCanvas.inButton(44, GameCanvas.screenHeight - 24, 48, 16, x,
                        y))
            {
                hero.setCommand(4);
                gameCanvas.playSound();
            } else if (GameCanvas.inButton(95, GameCanvas.screenHeight - 24, 48, 16,
                        x, y))
            {
                hero.setCommand(5);
                gameCanvas.playSound();
            } else
            {
                // converte o toque para coordenadas do mapa
                int ry = y - marginTop;
                int mapX = x - cameraX;
                int mapY = ry - cameraY;
                int relX = mapX - hero.x;
                int relY = mapY - hero.y + 12;
                // tocou em algum inimigo?
                boolean attacked = false;
                for (int i = 0; i < enemies.length; ++i)
                    if (enemies[i].overlapsRect(mapX, mapY, 2, 2))
                    {
                        hero.turn(relX);
                        hero.setCommand(0x04);
                        attacked = true;
                    }
                if (hero.overlapsRect(mapX, mapY, 2, 2))
                {
                    // tocou no próprio herói
                    gameCanvas.playSound();
                } else if (!attacked)
                {
                    // hora de andar
                    int dir = -1;
                    if (Math.abs(relX) > Math.abs(relY))
                    {
                        if (relX > 0)
                            // direita
                            dir = 1;
                        else
                            // esquerda
                            dir = 0;
                    } else
                    {
                        hero.turn(relX);
                        if (relY > 0)
                            // para baixo
                            dir = 3;
                        else
                            // para cima
                            dir = 2;
                    }
                    hero.setCommand(dir);
                }
            }
        }
        switch (phase)
        {
        case STATE_PLAY:
        {
            // abre a cortina aos poucos
            for (int i = 11; i > 0; --i)
            {
                // Only the axis picked in loadLevel is nonzero, so only that bar shrinks.
                if (shakeX > 0)
                    shakeX = GameCanvas.screenWidth * i / 24;
                if (shakeY > 0)
                    shakeY = GameCanvas.screenHeight * i / 24;
                // requer novo redesenho
                requestRedraw(true, true);
                gameCanvas.refresh();
                gameCanvas.pause(40);
            }
            // termina cortina
            this.shakeX = 0;
            this.shakeY = 0;
            phase = STATE_END;
            return false;
        }
        case STATE_END:
        {
            requestRedraw(true, true);
            // mostra o roteiro do nível
            for (int i = 0; i < levelScripts[levelIndex].length; ++i)
                showMessage(levelScripts[levelIndex][i], false);
            message = null;
            phase = STATE_INIT;
            inDialog = false;
            requestRedraw(true, true);
        }
        }
        if (levelEnded)
        {
            background = null;
            return true;
        }
        if (hero.update())
            needsRedraw = true;
        int empireEnemyCount = 0;
        int robotEnemyCount = 0;
        int keyCount = 0;
        int flowerCount = 0;
        int livingEnemies = 0;
        // Only slots below enemyCount are scanned, and enemyCount is then cut down to one past the
        // highest active slot. Inactive slots at the end are dropped, but holes in the middle
        // stay.
        for (int i = 0; i < enemyCount; ++i)
            if (!enemies[i].isInactive())
            {
                switch (enemies[i].kind)
                {
                case 1:
                case 2:
                {
                    // Kinds 1 and 2 count as living enemies while not dead. Once dead they count
                    // toward flowerCount instead.
                    if (enemies[i].mortalHit)
                        ++flowerCount;
                    else
                        ++empireEnemyCount;
                    break;
                }
                case 3:
                {
                    ++robotEnemyCount;
                    break;
                }
                case 4:
                {
                    ++keyCount;
                    break;
                }
                default:
                    ++flowerCount;
                    break;
                }
                // maior índice ainda ativo
                if (livingEnemies < (i + 1))
                    livingEnemies = i + 1;
                if (enemies[i].update())
                    needsRedraw = true;
            }
        this.enemyCount = livingEnemies;
        int remaining = 0;
        int tankCount = 0;
        for (int i = 0; i < unitCount; ++i)
            if (!units[i].isInactive())
            {
                if (units[i].kind == 0x6B)
                    ++tankCount;
                if (remaining < (i + 1))
                    remaining = i + 1;
                if (units[i].update())
                    needsRedraw = true;
            }
        this.unitCount = remaining;
        boolean victory = false;
        // Column 1 of levelConfig picks the victory rule and column 2 is its parameter. Column 0
        // is not read in this class.
        int vcondition = levelConfig[levelIndex][2];
        switch (levelConfig[levelIndex][1])
        {
        case 0:
        {
            // Under rule 0, a parameter of 0 means every kind-1 or kind-2 enemy must be killed.
            // Otherwise the rule needs that many keys, e.g. 8 in level 1.
            if (vcondition == 0)
            {
                if (empireEnemyCount == 0)
                    victory = true;
            } else if (keys >= vcondition)
                victory = true;
            break;
        }
        case 1:
            switch (vcondition)
            {
            case 0:
                if (robotEnemyCount <= 0)
                    victory = true;
                break;
            case 1:
                if (keyCount <= 0)
                    victory = true;
                break;
            case 2:
                if (tankCount <= 0)
                    victory = true;
                break;
            }
            break;
        case 2:
            if (bombs >= vcondition)
                victory = true;
            break;
        case 3:
            if (flowerCount <= 0)
                victory = true;
            break;
        }
        if (victory)
        {
            inDialog = true;
            for (int i = 0; i < winMessages.length; ++i)
                showMessage(winMessages[i], false);
            // The level number 0 is ignored when advancing. If this was the last level, loadLevel
            // sets levelEnded and the closing lines are shown.
            loadLevel(0, false);
            if (levelEnded)
                // último nível concluído
                for (int i = 0; i < loseMessages.length; ++i)
                    showMessage(loseMessages[i], true);
            inDialog = false;
            return false;
        }
        if (hero.isIdle())
            ++idleTicks;
        // After 0x78 idle ticks the mission line is shown as a reminder. After 0xC8 ticks it is
        // hidden and the count restarts.
        if (idleTicks > 0x78)
        {
            if (idleTicks > 0xC8)
            {
                message = null;
                idleTicks = 0;
                requestRedraw(true, true);
            } else
            {
                // parado por muito tempo: lembra a missão
                message = levelScripts[levelIndex][levelScripts[levelIndex].length
                        - 1];
                requestRedraw(true, true);
            }
        }
        if (hudDirty || needsRedraw)
            gameCanvas.refresh();
        return false;
    }

    // comando de direção para o herói
    void onDirection(int dir, int direction)
    {
        idleTicks = 0;
        // A key press during showMessage only shortens the wait to one more tick.
        if (messageTimer > 1)
        {
            // encurta a exibição da mensagem atual
            messageTimer = 1;
            return;
        }
        switch (phase)
        {
        case STATE_INIT:
            if (message != null)
            {
                // fecha a mensagem
                message = null;
                // refaz hud
                requestRedraw(true, true);
                return;
            } else
                hero.setCommand(dir);
            break;
        }
    }

    // desenha o background repetido na horizontal
    void drawBackground(Graphics gb, int x, int y)
    {
        if (background == null)
            return;
        int w = background.getWidth();
        // y negativo centraliza na tela
        if (y < 0)
            y = (GameCanvas.screenHeight - background.getHeight()) / 2;
        // The background scrolls at 1/10 of the camera speed. The start is wrapped with % w and
        // repeated across the screen.
        for (x = (x / 10) % w; x < GameCanvas.screenWidth; x += w)
            gb.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // desenha cenário, hud e cortina
    void paint(Graphics g, GameCanvas canvas)
    {
        // precisa completamente repintar a tela?
        if (needsRedraw)
        {
            needsRedraw = false;
            // When needsRedraw is set, the layers are painted in this order: background, tiles,
            // enemies, units, hero, then the black bars. Each layer covers the one before it.
            drawBackground(g, cameraX, marginTop);
            int cy = cameraY + marginTop;
            drawTiles(g, firstCol, firstRow, lastCol, lastRow, cameraX, cy,
                    tileMap);
            for (int i = 0; i < enemyCount; ++i)
                if (enemies[i].hitsWorld())
                    enemies[i].draw(g, cameraX, cy);
            for (int i = 0; i < unitCount; ++i)
                if (units[i].hitsWorld())
                    units[i].draw(g, cameraX, cy);
            hero.draw(g, cameraX, cy);
            // faixas pretas fora da área de jogo
            if (marginTop > 0)
            {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, marginTop);
                g.fillRect(0, marginTop + viewHeight, GameCanvas.screenWidth,
                        marginTop);
            }
        }
        // redesenha a hud
        if (hudDirty)
        {
            hudDirty = false;
            int y = GameCanvas.screenHeight - 24;
            // painel de fundo
            drawPanel(g, 0, y, GameCanvas.screenWidth, 24, true);
            g.setColor(0x8FC4D3);
            g.fillRoundRect(2, y + 3, 33, 18, 30, 20);
            g.fillRoundRect(GameCanvas.screenWidth - 24, y + 3, 22, 18, 30, 20);
            GameCanvas.drawSprite(g, 13, y + 13, -1, -1, 18, false);
            // barra de energia
            drawPanel(g, 23, y + 17, 21, 5, false);
            GameCanvas.drawSprite(g, 24, y + 18,
                    GameCanvas.frameTable[14][2] * energy / 20, -1, 14, false);
            // ouro
            GameCanvas.drawSprite(g, 30, y + 8, -1, -1, (gold > 0) ? 16 : 15,
                    false);
            GameCanvas.drawSprite(g, 44, y + 7, -1, -1, 9, false);
            drawPanel(g, 51, y + 2, 40, 12, false);
            canvas.drawText(g, "" + gold, 58, y + 3, 1);
            // vidas
            GameCanvas.drawSprite(g, 54, y + 19, -1, -1, 12, false);
            canvas.drawText(g, "X" + lives, 57, y + 14, 4);
            // orçamento
            GameCanvas.drawSprite(g, 95, y + 7, -1, -1, 10, false);
            drawPanel(g, 101, y + 2, 40, 12, false);
            canvas.drawText(g, "" + budget, 108, y + 3, 1);
            int icoX = GameCanvas.screenWidth - 12;
            if (message != null)
                GameCanvas.drawSprite(g, icoX, y + 12, -1, -1, 17, false);
            else if (bombs > 0)
            {
                GameCanvas.drawSprite(g, icoX, y + 7, -1, -1, 13, false);
                if (bombs > 1)
                    canvas.drawText(g, "X" + bombs, icoX - 6, y + 13, 1);
            } else
            {
                drawPanel(g, GameCanvas.screenWidth - 22, y + 4, 20, 16, false);
                canvas.drawText(g, "" + keys, icoX - 2, y + 7, 1);
            }
        }
        g.setColor(0);
        if (shakeX > 0)
        {
            g.fillRect(0, 0, shakeX, GameCanvas.screenHeight);
            g.fillRect(GameCanvas.screenWidth - shakeX, 0, shakeX,
                    GameCanvas.screenHeight);
        } else if (shakeY > 0)
        {
            g.fillRect(0, 0, GameCanvas.screenWidth, shakeY);
            g.fillRect(0, GameCanvas.screenHeight - shakeY,
                    GameCanvas.screenWidth, shakeY);
        } else
            drawHud(g, canvas);
    }

    // painel com borda em relevo (classic) ou rebaixada
    private void drawPanel(Graphics g, int x, int y, int w, int h,
            boolean classic)
    {
        g.setColor(classic ? 0x4791A7 : 0x000000);
        if (classic)
            g.fillRect(x, y, w, h);
        else
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(classic ? 0x80BDCF : 0x23667A);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.setColor(classic ? 0x23667A : 0x80BDCF);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
    }

    void tick()
    {
        if (phase == STATE_INIT)
            hero.markActionDone();
    }

    // solicita redesenho do campo de jogo e/ou da hud
    void requestRedraw(boolean redraw, boolean hud)
    {
        hudDirty |= hud;
        needsRedraw |= redraw;
    }

    boolean isActive()
    {
        return inDialog;
    }

    // número aleatório
    int nextRandom()
    {
        return random.nextInt();
    }

    // tipo do tile na posição em pixels
    private int tileAt(int x, int y)
    {
        // Outside the map width counts as blocked and above the map counts as open.
        if (x < 0 || x >= mapPixelWidth)
            return CELL_BLOCKED;
        if (y < 0)
            return CELL_OPEN;
        x /= tileSize;
        y /= tileSize;
        // abaixo do mapa
        if (y >= tileMap.length)
            return CELL_BLOCKED;
        return tileCosts[tileMap[y][x] & 0xFF];
    }

    // tipo da célula, considerando unidades e inimigos sobre terreno livre
    int cellTypeAt(int x, int y)
    {
        int tileID = tileAt(x, y);
        // Actors are checked only on open terrain. The first active actor whose period is not
        // CELL_OPEN and that covers the point wins, and units are checked before enemies.
        if (!Cat.hasFlag(tileID, CELL_OPEN))
            return tileID;
        for (int i = 0; i < unitCount; ++i)
            if (!units[i].isInactive() && units[i].period != CELL_OPEN
                    && units[i].overlapsRect(x, y, 0, 0))
                return units[i].period;
        for (int i = 0; i < enemyCount; ++i)
            if (!enemies[i].isInactive() && enemies[i].period != CELL_OPEN
                    && enemies[i].overlapsRect(x, y, 0, 0))
                return enemies[i].period;

        return tileID;
    }

    // verifica se o retângulo aparece na área de jogo
    boolean isOnScreen(int x, int y, int w, int h)
    {
        x += cameraX;
        y += cameraY;
        if (x >= GameCanvas.screenWidth || y >= viewHeight)
            return false;
        if (x + w <= 0 || y + h <= 0)
            return false;
        return true;
    }

    // repassa o golpe a todos os personagens
    void scrollAll(int x, int y, int w, int h, int pierce)
    {
        hero.tryHit(x, y, w, h, pierce);
        for (int i = 0; i < enemyCount; ++i)
            enemies[i].tryHit(x, y, w, h, pierce);
        for (int i = 0; i < unitCount; ++i)
            units[i].tryHit(x, y, w, h, pierce);
    }

    // testa colisão; retorna tipo << 16 | posição, ou 0 se livre
    int hitTest(int left, int y, int direction, boolean indicator)
    {
        int shift = 0;
        int halfTile = 0;
        // bloqueado pelo terreno
        if (y >= 0 && !Cat.hasFlag(tileAt(left + direction, y), CELL_OPEN))
        {
            // borda do bloco atingido
            halfTile = (left + direction) / tileSize * tileSize;
            if (direction < 0)
                halfTile += tileSize;
            // The result packs the kind in the high 16 bits and a position in the low ones. Here
            // the position is the edge of the tile that was hit: the left edge when moving right,
            // and the right edge when moving left.
            return CELL_OPEN << 16 | halfTile;
        }
        // When the indicator is true the hero's own movement is tested, against units and enemies.
        // When false, a non-hero is tested, against the hero and units.
        if (indicator)
        {
            for (int i = 0; i < unitCount; ++i)
            {
                shift = units[i].bounceOff(left, y, direction);
                if (shift != 0)
                    return CELL_OPEN << 16 | shift;
            }
            for (int i = 0; i < enemyCount; ++i)
            {
                shift = enemies[i].bounceOff(left, y, direction);
                if (shift != 0)
                    return ((enemies[i].kind < 3) ? 2 : 1) << 16 | shift;
            }
        } else
        {
            shift = hero.bounceOff(left, y, direction);
            if (shift != 0)
                return CELL_HALF << 16 | shift;
            for (int i = 0; i < unitCount; ++i)
            {
                shift = units[i].bounceOff(left, y, direction);
                if (shift != 0)
                    return CELL_OPEN << 16 | shift;
            }
        }
        return 0;
    }

    // cria uma unidade do tipo 0x68, gastando do orçamento
    boolean spawnUnit(int x, int y, int direction, int velocity)
    {
        // Each spawned unit costs one point of budget. Nothing is used when the budget is gone or
        // no pool slot is free.
        if (budget <= 0)
            return false;
        Actor actor = allocUnit();
        if (actor == null)
            // nenhuma unidade livre
            return false;
        actor.reset();
        actor.spawn(x, y, 0x68, 0);
        actor.direction = direction;
        actor.velocity = velocity;
        --budget;
        hudDirty = true;
        return true;
    }

    // caixa de mensagem acima da hud
    private void drawHud(Graphics g, GameCanvas gameCanvas)
    {
        if (message == null)
            return;
        // número de linhas da mensagem
        int msgLines = (font.stringWidth(message) + GameCanvas.screenWidth + 32)
                / GameCanvas.screenWidth;
        if (msgLines < 2)
            msgLines = 2;
        int h = msgLines * (font.getHeight() + 1) + 2;
        int y = GameCanvas.screenHeight - 24 - 2 - h;
        // draw background
        g.setColor(0xD6D1C9);
        g.fillRect(0, y, GameCanvas.screenWidth, h);
        g.setColor(0);
        g.drawRect(0, y, GameCanvas.screenWidth - 1, h);
        gameCanvas.drawWrappedText(message, g, 1, y, GameCanvas.screenWidth - 2, h,
                0);
        // retrato de quem fala
        String messageIntro = message.substring(0, 2);
        if (messageIntro.equals("歪歪"))
            GameCanvas.drawSprite(g, 0 + 13, y + h, -1, -1, 27, false);
        else if (messageIntro.equals("队员"))
            GameCanvas.drawSprite(g, GameCanvas.screenWidth - 16, y + h, -1,
                    -1, 27, false);
    }

    // mostra a mensagem e espera
    void showMessage(String msg, boolean win)
    {
        // This overwrites levelEnded, so callers pass false to keep a level running.
        levelEnded = win;
        message = msg;
        requestRedraw(true, true);
        gameCanvas.refresh();
        // This blocks for 30 waits of 50 ms, about 1.5 s. onDirection can cut it short by setting
        // the timer to 1.
        messageTimer = (30);
        while (messageTimer > 0)
        {
            gameCanvas.pause(50);
            --messageTimer;
        }
    }

    // trata contato do herói com inimigos e unidades
    boolean checkTriggers()
    {
        int midX = hero.getWidth() >> 1;
        int midY = hero.getHeight() >> 1;
        int hitX = hero.getLeft() + (midX >> 1);
        int hitY = hero.getTop() + midY;
        int rang = hero.getRange();
        boolean hit = false;
        for (int i = 0; i < enemyCount; ++i)
            if (!enemies[i].isInactive() && enemies[i].hp > 0)
            {
                int distX = hero.x - enemies[i].x;
                if (distX < 0)
                    distX = -distX;
                // A touch needs the horizontal distance to be within 12 px and the hit box to
                // overlap. Then the hero and the enemy take each other's range as damage.
                if (distX <= 0x0C && enemies[i].overlapsRect(hitX, hitY, midX,
                        midY))
                {
                    // golpe mútuo
                    hero.takeHit(enemies[i].getRange(), 0);
                    enemies[i].takeHit(rang, 0);
                    hudDirty = true;
                    hit = true;
                }
            }
        for (int i = 0; i < unitCount; ++i)
            if (!units[i].isInactive() && units[i].state != 0x08)
                switch (units[i].kind)
                {
                case 0x67:
                    // Kind 0x67 is checked one tile lower than the hero's hit point.
                    if (units[i].overlapsRect(hitX, hitY + tileSize, midX, midY))
                        units[i].takeHit(rang, 10000);
                    break;
                case 0x69:
                case 0x6A:
                    if (units[i].overlapsRect(hitX, hitY, midX, midY))
                        units[i].takeHit(rang, 1);
                    break;
                case 0x6B:
                    // A tank kind touched just below the hero's mid-height deals 1000 to the hero.
                    if (units[i].overlapsRect(hitX, hitY + tileSize, midX, midY))
                        hero.takeHit(1000, 0);
                    break;
                }
        return hit;
    }
}
