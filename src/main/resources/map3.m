# 第三关 (the third level): follow the spy to the end of the street, never nearer than 70 nor farther than 150
size 1240 320
color 403830
image 0 /map1.png 0 0
image 0 /map1.png 960 0
block 0 0 1240 196
block 0 312 1240 8
sprite tw2.an dj 150 250
script:999{
dialog(跟着他，别靠得太近，也别跟丢了。,tx.an,zj,李青,down)
}
script:700{
dialog(他进了城门楼，守卫还在巡逻。,tx.an,zj,李青,down)
addhp()
loadmap(map4,40,250,nopj)
}
