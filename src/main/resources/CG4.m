# 结局 (the ending): loadEndCG loads it after the last boss; EndGame goes back to the main menu
size 480 320
color 182838
image 0 /cg1.png 0 0
block 0 0 480 190
script:999{
intro(武昌起义成功了。各省纷纷响应，延续两千多年的帝制终于被推翻。,zj,李青)
dialog(同志们，革命成功了！,tx.an,zj,李青,down)
EndGame()
}
